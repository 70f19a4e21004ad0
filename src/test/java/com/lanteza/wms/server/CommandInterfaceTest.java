package com.lanteza.wms.server;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;
import org.junit.Test;

public class CommandInterfaceTest
{
	// a session that keeps what is written to it
	private static IoSession session(final List<Object> written)
	{
		// Records each write's message; every other call gets false, zero or null, so the handler
		// runs without a network.
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("write"))
					written.add(args[0]);
				Class<?> t = method.getReturnType();
				if (t == boolean.class)
					return false;
				if (t.isPrimitive() && t != void.class)
					return t == long.class ? (Object)0L : t == int.class ? (Object)0 : null;
				return null;
			}
		});
	}

	private static CommandInterfaceRequestMessage request(String path)
	{
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		request.setMethod("GET");
		request.setPath(path);
		// Parses the path's query into the request's fields before the interface sees it.
		request.decodeMessage();
		return request;
	}

	@Test
	public void unauthorizedRequestIsRefusedAndAuthorizedOneRunsItsCommand()
	{
		Server server = Server.getInstance();
		final List<CommandInterfaceRequestMessage> invoked = new ArrayList<CommandInterfaceRequestMessage>();
		// The command is added to the shared Server singleton and can't be taken off here, so this
		// flag makes it stop matching once the test ends.
		final boolean[] active = new boolean[] {true};
		// the query parser's separators are hidden strings, so every request's action comes out as ""
		server.getCommandInterfaceCommandHandler().addCommand("", new ICommandInterfaceCommand()
		{
			public boolean canHandle(CommandInterfaceRequestMessage message)
			{
				return active[0];
			}

			public void invoke(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
			{
				invoked.add(message);
				response.setResponseCode(200);
				response.setBody("done".getBytes());
			}
		}, 0);

		// without the admin credentials (there is no admin GUID) every request is refused
		List<Object> written = new ArrayList<Object>();
		// Refusal comes back as a single 404 response, and the command is never invoked.
		new CommandInterface(server).messageReceived(session(written), request("/?=testaction"));
		assertEquals(1, written.size());
		assertEquals(404, ((CommandInterfaceResponseMessage)written.get(0)).getResponseCode());
		assertTrue(invoked.isEmpty());

		// with authentication switched off (the setting's name is a hidden string) the action's command runs
		server.getProperties().put("", Boolean.FALSE);
		try
		{
			written.clear();
			new CommandInterface(server).messageReceived(session(written), request("/?=TestAction"));
			assertEquals(1, invoked.size());
			CommandInterfaceResponseMessage response = (CommandInterfaceResponseMessage)written.get(0);
			assertEquals(200, response.getResponseCode());
			assertEquals("done", new String(response.getBody()));
		}
		finally
		{
			// Restores the singleton's settings so authentication applies again in later tests.
			server.getProperties().remove("");
			active[0] = false;
		}
	}
}
