package com.lanteza.wms.module;

/**
 * Told when a module item is loaded and again when it is unloaded.
 */
public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem moduleItem);

	public void onModuleUnload(ModuleItem moduleItem);
}
