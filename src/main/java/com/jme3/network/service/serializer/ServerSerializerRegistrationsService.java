/*
 * Registers the serializer-registrations message class and its nested Registration class with the
 * jME Serializer when the hosted service initializes, then compiles that message when the service
 * starts. New connections are passed straight to the base class with no extra handling.
 */
package com.jme3.network.service.serializer;

import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.jme3.network.message.SerializerRegistrationsMessage;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;

/**
 *  Manages the clients and their serializer registration behavior on the
 *  server side.
 *
 */
public class ServerSerializerRegistrationsService extends AbstractHostedService {
    
    @Override
    protected void onInitialize( final HostedServiceManager serviceManager ) {
        
        Serializer.registerClass( SerializerRegistrationsMessage.class );
        Serializer.registerClass( SerializerRegistrationsMessage.Registration.class );
    }

    @Override
    public void start() {
        // Runs at start, after onInitialize has already registered the message's own classes, so
        // those registrations are in place when the message is compiled.
        SerializerRegistrationsMessage.compile();
    }

    @Override
    public void connectionAdded( Server server, HostedConnection hc ) {
        super.connectionAdded(server, hc);
    }

}
