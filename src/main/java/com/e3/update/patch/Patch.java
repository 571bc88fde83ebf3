/*
 * Patch lifecycle: init, exec, callback to undo, dispose, plus an init flag and progress text.
 */
package com.e3.update.patch;

public interface Patch {
	
	public void init() throws Exception;
	
	public void exec() throws Exception;
	
	public void callback() throws Exception;
	
	public void dispose() throws Exception;
	
	/**
	 * 标记是否加载过
	 * @return
	 */
	public boolean hadInit();
	
	public String getCurrState();
}
