/*
 * Keeps the virtual host entries keyed by name and tells registered listeners when entries are
 * created, updated or destroyed. reloadConfig runs a mark-and-sweep: every entry is marked
 * unvisited, the configuration is loaded again through VHostListUtils, and entries still unvisited
 * afterwards are destroyed and removed. The map and the listener list are each guarded by locking
 * on the collection itself.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList {
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public VHostList() {

	}

	public void loadConfig() {
		String vhostXML = Bootstrap.getVHostsXMLURL();
		if (vhostXML != null) {
			VHostListUtils.loadConfigFile(this, vhostXML);
		} else {
			// With no configuration location, the load is skipped and only a console message is
			// printed, so the map keeps whatever it held.
			System.out.println(JSON.insert("", 11 * 63));
		}
	}

	/**
	 * Order matters: marking after loading would remove every entry, and sweeping before loading
	 * would keep stale ones. For example, with hosts a and b loaded and a new config listing only
	 * a, a ends visited while b is notified as destroyed and removed.
	 */
	public void reloadConfig() {
		resetVisited();
		loadConfig();
		removeUnvisited();
	}

	private final void resetVisited() {
		synchronized (vhostMap) {
			for (VHostItem vhostItem : vhostMap.values()) {
				vhostItem.setVisited(false);
			}
		}
	}

	private final void removeUnvisited() {
		synchronized (vhostMap) {
			// Names are copied first because removing from the map while iterating its live key
			// set would fail.
			List<String> vhostNames = new ArrayList<String>(vhostMap.keySet());
			for (String name : vhostNames) {
				VHostItem vhostItem = vhostMap.get(name);
				if (!vhostItem.isVisited()) {
					// Listeners hear of the destroy while the map lock is held and before the
					// entry leaves the map.
					notifyVHostItemDestroy(vhostItem);
					vhostMap.remove(name);
				}
			}
		}
	}

	/**
	 * Returns the live map; callers reading or changing it should lock on it as this class does.
	 */
	public Map<String, VHostItem> getVHostMap() {
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem) {
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during its callback without concurrent modification of the list.
		ArrayList<IVHostItemNotify> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}

		for (IVHostItemNotify listener : listenersCopy) {
			listener.onVHostItemCreate(vhostItem);
		}
	}

	public void notifyVHostItemUpdate(VHostItem vhostItem) {
		ArrayList<IVHostItemNotify> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}

		for (IVHostItemNotify listener : listenersCopy) {
			listener.onVHostItemUpdate(vhostItem);
		}
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem) {
		ArrayList<IVHostItemNotify> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}

		for (IVHostItemNotify listener : listenersCopy) {
			listener.onVHostItemDestroy(vhostItem);
		}
	}

	public List<String> getVHostNames() {
		synchronized (vhostMap) {
			return new ArrayList<String>(vhostMap.keySet());
		}
	}

	public List<VHostItem> getVHostItems() {
		synchronized (vhostMap) {
			return new ArrayList<VHostItem>(vhostMap.values());
		}
	}
}
