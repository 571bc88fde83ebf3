/*
 * Do-nothing Patch base: init and exec set the flag that hadInit reports, the other hooks are
 * empty, and getCurrState returns null.
 */
package com.e3.update.patch;

public class PatchAdapter  implements Patch{

	private boolean inited = false;
	public void callback() throws Exception{
		
	}

	public void dispose() throws Exception{
		
	}

	public void exec() throws Exception{
		inited = true;
	}

	public boolean hadInit() {
		return inited;
	}

	public void init() throws Exception {
		inited = true;
	}
	
	public String getCurrState(){
		return null;
	}

}
