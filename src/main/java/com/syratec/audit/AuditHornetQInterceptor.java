/*
 * Runs for each HornetQ packet to record who sent it: builds an AuditParameters marked as JMS,
 * fills the peer address from the connection and stores it in the thread-local slot, so code
 * handling the packet on the same thread can read it with AuditParameters.get(). Netty connections
 * give the remote IP, and in-VM connections use the local host address. The interceptor never
 * blocks a packet.
 */
package com.syratec.audit;

import com.syratec.audit.event.logger.ApplicationType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.hornetq.api.core.HornetQException;
import org.hornetq.api.core.Interceptor;
import org.hornetq.core.protocol.core.Packet;
import org.hornetq.core.remoting.impl.invm.InVMConnection;
import org.hornetq.core.remoting.impl.netty.NettyConnection;
import org.hornetq.spi.core.protocol.RemotingConnection;
import org.hornetq.spi.core.remoting.Connection;
import org.jboss.logging.Logger;
import org.jboss.netty.channel.Channel;

public class AuditHornetQInterceptor implements Interceptor {
	
	private static final Logger LOG = Logger.getLogger(AuditHornetQInterceptor.class);
	/**
	 * Resolved once at class load; it is null when the local host cannot be resolved, and in-VM
	 * peers then get a null address.
	 */
	private static final String LOCAL_IP_ADDRESS = getLocalAddress();
	
	private static String getLocalAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	@Override
	public boolean intercept(Packet packet, RemotingConnection connection) throws HornetQException {
		AuditParameters params = new AuditParameters();
		params.setApplicationType(ApplicationType.JMS);
		if (connection != null) {
			Connection transportConn = connection.getTransportConnection();
			if (transportConn instanceof NettyConnection) {
				Channel nettyChan = ((NettyConnection)transportConn).getNettyChannel();
				if (nettyChan != null) {
					SocketAddress sockAddr = nettyChan.getRemoteAddress();
					if (sockAddr instanceof InetSocketAddress) {
						InetAddress inetAddr = ((InetSocketAddress)sockAddr).getAddress();
						if (inetAddr != null) {
							params.setPeerAddresses(inetAddr.getHostAddress());
						}
					}
				}
			} else if (transportConn instanceof InVMConnection) {
				params.setPeerAddresses(LOCAL_IP_ADDRESS);
			}
		}
		
		AuditParameters.set(params);
		
		LOG.tracef("auditParams = %s", params);
		
		// Returning true lets HornetQ keep processing the packet.
		return true;
	}

}
