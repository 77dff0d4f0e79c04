/*
 * Pairs each flash mode's display name with its sub-task count, which FlashService adds to one
 * connect step to size its progress bar.
 */
package com.samsung.artik.ide.tizenrt.flash;

public enum FlashMode {
	ALL("Flash All", 5), //
	OS("Flash OS", 1);

	private String name;
	private int subTaskNum;

	private FlashMode(String name, int subTaskNum) {
		this.name = name;
		this.subTaskNum = subTaskNum;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSubTaskNum() {
		return subTaskNum;
	}

	public void setSubTaskNum(int subTaskNum) {
		this.subTaskNum = subTaskNum;
	}

}
