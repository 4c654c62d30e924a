/*
 * Builds a fixed table describing seventeen remote operations for process control, monitoring and
 * log access, and exposes it through the lookup overrides inherited from BeeServiceHelper. The
 * constructor fills one list of operation names and five maps keyed by those same names. The maps
 * record each operation's input and output classes, their packages and whether input is required.
 * The getters only read these structures, so every registration must happen in the constructor
 * before any lookup.
 */
package com.dalvaza.bee.ken;

import com.dalvaza.bee.BeeServiceHelper;

import exa.bee.LongValue;
import exa.bee.StringValue;
import exa.bee.ken2.GetLogSize;
import exa.bee.ken2.GetLogTail;
import exa.bee.ken2.GetProcessStatus;
import exa.bee.ken2.KenProcessStatus;
import exa.bee.ken2.KenProcessStatusList;
import exa.bee.ken2.KillProcess;
import exa.bee.ken2.ListAllProcesses;
import exa.bee.ken2.ListAllProcessesText;
import exa.bee.ken2.ListLogFile;
import exa.bee.ken2.LoadDescription;
import exa.bee.ken2.LogFiles2;
import exa.bee.ken2.LogLines;
import exa.bee.ken2.RegisterProcess;
import exa.bee.ken2.RestartProcess;
import exa.bee.ken2.RestartProcess2;
import exa.bee.ken2.RestartProcessAnswer;
import exa.bee.ken2.SetMonitoringStatus;
import exa.bee.ken2.StartProcess;
import exa.bee.ken2.StopProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KenAgentBeeServiceHelper extends BeeServiceHelper {

  /**
   * Created eagerly when the class loads, but the constructor is public, so other instances can
   * exist, each holding its own separate copy of the tables.
   */
  private static KenAgentBeeServiceHelper  instance    = new KenAgentBeeServiceHelper();

  public static KenAgentBeeServiceHelper  instance()  {
  	return instance;
  }

	@Override
  public boolean isSOAPEnabled() {
		return false;
	}


	/**
	 * Holds operation names in registration order. The maps below are keyed by exactly these
	 * strings, so a new operation must be added here and to each relevant map under an identical
	 * name.
	 */
	private  List<String> methods = new ArrayList<String>();                  // method names
	private  Map<String, Class<?>> inputClasses = new HashMap<String, Class<?>>(); // input classes
	private  Map<String, Boolean> inputRequired = new HashMap<String, Boolean>(); // is input needed / allowed
	private  Map<String, Class<?>> outputClasses = new HashMap<String, Class<?>>(); // output classes
	private  Map<String, String> inputPackages = new HashMap<String, String>(); // input package names
	private  Map<String, String> outputPackages = new HashMap<String, String>(); // output package names

	/**
	 * Methods
	 */

	public KenAgentBeeServiceHelper() {

		// Each entry follows one pattern: the name, an output class or null, an input class, the
		// input package only when an input class exists, and the required flag. The output package
		// is set only when an output class exists, so getOutputPackage returns null for operations
		// like this one, the same as for unknown names.
		methods.add("startProcess");
		outputClasses.put("startProcess", null);
		inputClasses.put("startProcess", StartProcess.class);
		inputPackages.put("startProcess", "exa.bee.ken2");
		inputRequired.put("startProcess", true);
		methods.add("stopProcess");
		outputClasses.put("stopProcess", null);
		inputClasses.put("stopProcess", StopProcess.class);
		inputPackages.put("stopProcess", "exa.bee.ken2");
		inputRequired.put("stopProcess", true);
		methods.add("restartProcess");
		outputClasses.put("restartProcess", null);
		inputClasses.put("restartProcess", RestartProcess.class);
		inputPackages.put("restartProcess", "exa.bee.ken2");
		inputRequired.put("restartProcess", true);
		methods.add("restartProcess2");
		// Unlike restartProcess, this variant returns a RestartProcessAnswer, so it also registers
		// an output package.
		outputClasses.put("restartProcess2", RestartProcessAnswer.class);
		inputClasses.put("restartProcess2", RestartProcess2.class);
		inputPackages.put("restartProcess2", "exa.bee.ken2");
		outputPackages.put("restartProcess2", "exa.bee.ken2");
		inputRequired.put("restartProcess2", true);
		methods.add("killProcess");
		outputClasses.put("killProcess", null);
		inputClasses.put("killProcess", KillProcess.class);
		inputPackages.put("killProcess", "exa.bee.ken2");
		inputRequired.put("killProcess", true);
		methods.add("getProcessStatus");
		outputClasses.put("getProcessStatus", KenProcessStatus.class);
		inputClasses.put("getProcessStatus", GetProcessStatus.class);
		inputPackages.put("getProcessStatus", "exa.bee.ken2");
		outputPackages.put("getProcessStatus", "exa.bee.ken2");
		inputRequired.put("getProcessStatus", true);
		methods.add("registerProcess");
		outputClasses.put("registerProcess", null);
		inputClasses.put("registerProcess", RegisterProcess.class);
		inputPackages.put("registerProcess", "exa.bee.ken2");
		inputRequired.put("registerProcess", true);
		methods.add("stopAllProcesses");
		outputClasses.put("stopAllProcesses", null);
		// This operation has no input class and no input package, yet its required flag is still
		// true; stopAllProcesses, killAllProcesses and reloadDescription share this combination.
		inputClasses.put("stopAllProcesses", null);
		inputRequired.put("stopAllProcesses", true);
		methods.add("listAllProcesses");
		outputClasses.put("listAllProcesses", KenProcessStatusList.class);
		inputClasses.put("listAllProcesses", ListAllProcesses.class);
		inputPackages.put("listAllProcesses", "exa.bee.ken2");
		outputPackages.put("listAllProcesses", "exa.bee.ken2");
		inputRequired.put("listAllProcesses", true);
		methods.add("listAllProcessesText");
		outputClasses.put("listAllProcessesText", StringValue.class);
		inputClasses.put("listAllProcessesText", ListAllProcessesText.class);
		inputPackages.put("listAllProcessesText", "exa.bee.ken2");
		// The output package follows the class's real package: StringValue and LongValue come from
		// exa.bee, while every other registered class comes from exa.bee.ken2.
		outputPackages.put("listAllProcessesText", "exa.bee");
		inputRequired.put("listAllProcessesText", true);
		methods.add("killAllProcesses");
		outputClasses.put("killAllProcesses", null);
		inputClasses.put("killAllProcesses", null);
		inputRequired.put("killAllProcesses", true);
		methods.add("setMonitoringStatus");
		outputClasses.put("setMonitoringStatus", null);
		inputClasses.put("setMonitoringStatus", SetMonitoringStatus.class);
		inputPackages.put("setMonitoringStatus", "exa.bee.ken2");
		inputRequired.put("setMonitoringStatus", true);
		methods.add("getLogTail");
		outputClasses.put("getLogTail", LogLines.class);
		inputClasses.put("getLogTail", GetLogTail.class);
		inputPackages.put("getLogTail", "exa.bee.ken2");
		outputPackages.put("getLogTail", "exa.bee.ken2");
		inputRequired.put("getLogTail", true);
		methods.add("getLogSize");
		outputClasses.put("getLogSize", LongValue.class);
		inputClasses.put("getLogSize", GetLogSize.class);
		inputPackages.put("getLogSize", "exa.bee.ken2");
		outputPackages.put("getLogSize", "exa.bee");
		inputRequired.put("getLogSize", true);
		methods.add("listLogFile");
		outputClasses.put("listLogFile", LogFiles2.class);
		inputClasses.put("listLogFile", ListLogFile.class);
		inputPackages.put("listLogFile", "exa.bee.ken2");
		outputPackages.put("listLogFile", "exa.bee.ken2");
		inputRequired.put("listLogFile", true);
		methods.add("reloadDescription");
		outputClasses.put("reloadDescription", null);
		inputClasses.put("reloadDescription", null);
		inputRequired.put("reloadDescription", true);
		methods.add("loadDescription");
		outputClasses.put("loadDescription", null);
		inputClasses.put("loadDescription", LoadDescription.class);
		inputPackages.put("loadDescription", "exa.bee.ken2");
		inputRequired.put("loadDescription", true);
	}

	/**
	 * Returns the field itself rather than a copy, so a caller that changes the list changes this
	 * helper's registry without updating the maps.
	 */
	public List<String> getMethods()      { return methods; }

	@Override
	public Class<?> getInputClass(String method) { return inputClasses.get(method); }

	@Override
	public Class<?> getOutputClass(String method) { return outputClasses.get(method); }

	@Override
	public String getInputPackage(String method) { return inputPackages.get(method); }

	@Override
	public String getOutputPackage(String method) { return outputPackages.get(method); }

	/**
	 * The stored Boolean is unboxed to a primitive, so an unregistered name makes this throw
	 * NullPointerException, whereas the other lookups simply return null for an unknown name.
	 */
	@Override
	public boolean getInputRequired(String method) { return inputRequired.get(method); }
}
