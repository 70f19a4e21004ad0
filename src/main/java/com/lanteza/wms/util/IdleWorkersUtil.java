package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.util.NoMBean;

/*
 * A virtual host's set of idle worker threads; each registered client is served by one worker (round robin).
 */
public class IdleWorkersUtil
{
	/**
	 * A count below 1 still yields one worker at start.
	 */
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clients = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private int nextWorker = 0;

	/**
	 * Creates daemon workers, reassigns every known client round robin, then starts each worker
	 * and notifies listeners. Clients registered before start are kept with a null worker until
	 * this point.
	 */
	public synchronized void start()
	{
		for (int i = 0; i < Math.max(workerCount, 1); i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
		}
		for (Map.Entry<IIdleNotify, IdleWorkerUtil> entry : clients.entrySet())
		{
			IdleWorkerUtil worker = nextWorker();
			entry.setValue(worker);
			worker.registerIdleClient(entry.getKey());
		}
		for (IdleWorkerUtil worker : workers)
		{
			worker.start();
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(listeners))
				listener.onIdleWorkerCreate(worker);
		}
	}

	/**
	 * Workers are told to stop and dropped, but the clients map keeps their old workers until the
	 * next start reassigns them.
	 */
	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(listeners))
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
	}

	/**
	 * Round robin over the current workers. Example with 3 workers: 0, 1, 2, 0. Returns null when
	 * there are no workers, before start or after halt.
	 */
	private IdleWorkerUtil nextWorker()
	{
		if (workers.isEmpty())
			return null;
		IdleWorkerUtil worker = workers.get(nextWorker % workers.size());
		nextWorker = (nextWorker + 1) % workers.size();
		return worker;
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// A repeated registration is ignored, so each client is polled by one worker only.
		if (clients.containsKey(client))
			return;
		IdleWorkerUtil worker = nextWorker();
		clients.put(client, worker);
		if (worker != null)
			worker.registerIdleClient(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		IdleWorkerUtil worker = clients.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}

	@NoMBean
	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
		// A listener added late still gets create calls for the workers that already exist.
		for (IdleWorkerUtil worker : workers)
			listener.onIdleWorkerCreate(worker);
	}

	@NoMBean
	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}

	public synchronized List<IdleWorkerUtil> getWorkers()
	{
		return new ArrayList<IdleWorkerUtil>(workers);
	}

	public int getWorkerCount()
	{
		return workerCount;
	}

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
}
