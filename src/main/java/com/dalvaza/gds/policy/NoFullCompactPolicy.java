/*
 * Supplies one shared policy instance whose full-compaction test rejects every slot list,
 * including an empty one.
 */
package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;

import java.util.List;

/**
 * This policy never considers slots fully compactable.
 *
 */
public class NoFullCompactPolicy extends FullCompactPolicy{

	/**
	 * The private constructor makes this the only instance.
	 */
	public static final NoFullCompactPolicy INSTANCE = new NoFullCompactPolicy();

	@SuppressWarnings("unused")
	private NoFullCompactPolicy(){

	}


	@Override
	protected boolean isFullyCompactable(List<List<SlotSpan>> slots) {
		return false;
	}

}
