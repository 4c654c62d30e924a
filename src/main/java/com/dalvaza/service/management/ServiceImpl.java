/*
 * Base type that joins the command's public fields with Runnable, so Run can fill the fields and
 * then call run.
 */
package com.dalvaza.service.management;

import com.dalvaza.service.protocol_10.ServiceCommand;

public abstract class ServiceImpl extends ServiceCommand implements Runnable
{
}
