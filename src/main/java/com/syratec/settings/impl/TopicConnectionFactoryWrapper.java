/*
 * Wraps a TopicConnectionFactory and passes each connection request straight to it, with or
 * without user name and password, returning whatever connection the wrapped factory gives back.
 */
package com.syratec.settings.impl;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * A TopicConnectionFactory delegating to the wrapped one.
 */
class TopicConnectionFactoryWrapper implements TopicConnectionFactory {
    /**
     * Every call is forwarded to this factory, which is fixed for the wrapper's life.
     */
    private final TopicConnectionFactory factory;

    TopicConnectionFactoryWrapper(TopicConnectionFactory factory) {
        this.factory = factory;
    }

    @Override
    public TopicConnection createTopicConnection() throws JMSException {
        return factory.createTopicConnection();
    }

    @Override
    public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
        return factory.createTopicConnection(userName, password);
    }

    @Override
    public Connection createConnection() throws JMSException {
        // Requests for a plain Connection reach the same wrapped factory as topic requests do.
        return factory.createConnection();
    }

    @Override
    public Connection createConnection(String userName, String password) throws JMSException {
        return factory.createConnection(userName, password);
    }
}
