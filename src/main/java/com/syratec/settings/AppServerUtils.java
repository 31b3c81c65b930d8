package com.syratec.settings;

import com.syratec.settings.impl.JBossEAPServer;

/**
 * Utility class for getting used to the current application
 * {@link AppServer server} API.
 * Current API is set to a AppServer instance responsible
 * to current server. There is only one instance - from the very
 * beginning it is a default instance corresponding to current server
 * type but this can be changed using corresponding 
 * {@link #setInstance(AppServer) setInstance()} API.
 * Additionaly see a {@link #getInstance()} method.
 */
public class AppServerUtils {

	/**
	 * The holder class is initialised on first use, so the default JBossEAPServer is created only
	 * when one of the methods below first runs.
	 */
	private static class InstanceHolder {
		static final AppServer defaultInstance = new JBossEAPServer();
		static AppServer instance = defaultInstance;
	}

	/** Don't instantiate as class is utility */
	private AppServerUtils() {
	}

	/**
	 * Gets current instance of AppServer to the  
	 * currently used application server
	 * @return current AppServer instance
	 */
	public static AppServer getInstance() {
		return InstanceHolder.instance;
	}


	/** 
	 * Sets new current server instance.
	 * @param instance New server impl
	 */
	public static void setInstance(AppServer instance) {
		// Affects every later getInstance caller. The default is kept so setDefaultInstance can
		// restore it.
		InstanceHolder.instance = instance;
	}

	/** Sets default instance corresponding to the current
	 * application server. This method is used to 
	 * reset the current server impl. set by the 
	 * {@link #setInstance(AppServer)} method.
	 */
	public static void setDefaultInstance() {
		InstanceHolder.instance = InstanceHolder.defaultInstance;
	}
}
