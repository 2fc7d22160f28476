package com.cyvonor.ChatterGames;

import com.cyvonor.Messages.BlockedInChatMessage;
import com.cyvonor.Messages.ChatMessage;
import com.cyvonor.Messages.ClientAIMoveMessage;
import com.cyvonor.Messages.ClientAuthenticateMessage;
import com.cyvonor.Messages.ClientGamesListRequest;
import com.cyvonor.Messages.ClientJoinMessage;
import com.cyvonor.Messages.ClientNotificationMessage;
import com.cyvonor.Messages.ClientPresenceMessage;
import com.cyvonor.Messages.EndGameMessage;
import com.cyvonor.Messages.EnterExistingGameMessage;
import com.cyvonor.Messages.HandshakeMessage;
import com.cyvonor.Messages.MoveMessage;
import com.cyvonor.Messages.ServerAIMoveMessage;
import com.cyvonor.Messages.ServerAddPlayerMessage;
import com.cyvonor.Messages.ServerAuthenticateMessage;
import com.cyvonor.Messages.ServerExisitingGameDetailsMessage;
import com.cyvonor.Messages.ServerGamesListEndMessage;
import com.cyvonor.Messages.ServerGamesListMessage2;
import com.cyvonor.Messages.ServerJoinMessage;
import com.cyvonor.Messages.ServerNotificationMessage;
import com.cyvonor.Messages.ServerPlayerDataMessage;
import com.cyvonor.Messages.ServerPresenceMessage;
import com.cyvonor.Messages.ServerRemovePlayerMessage;
import com.cyvonor.Messages.StartExistingGameMessage;
import com.cyvonor.Messages.StartNewGameMessage;
import com.cyvonor.Messages.SwitchPlayerMessage;
import com.cyvonor.Messages.TimerUpdateMessage;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.Vector2f;
import com.jme3.network.Client;
import com.jme3.network.ClientStateListener;
import com.jme3.network.ErrorListener;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.Network;
import com.jme3.network.kernel.ConnectorException;
import com.jme3.network.message.DisconnectMessage;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import tonegod.gui.controls.windows.AlertBox;

/**
 * Client used to connect to (and authenticate user with) server
 *
 */
public class CommsClient {
    //reference to main application
    private final Main myMainApp;
    //reference to the connection between the server and this device
    private static Client client;
    private String name = "";
    private String pass = "";
    private String QBID = "";
    private String Email = "";
    public int iOutstandingPresenceRequest = 0;
    /**
     * This flag is only ever set to true, by the disconnect handler.
     */
    private Boolean bAppIsOutOfDate = false;

    /**
     * Constructor
     *
     * @param MainApp reference to main app thread
     */
    public CommsClient(Main MainApp) {
        //register MainApp
        myMainApp = MainApp;
    }

    /**
     * ConnectToServer must have run first, because client is static and null until then. The
     * message is sent reliably.
     */
    public void UpdateTokenWithClientJoinMessage(String sID, String sToken) {
        //create new ClientJoinMessage and send it to Server
        ClientJoinMessage msg = new ClientJoinMessage();
        msg.setReliable(true);
        //set the user ID and token
        msg.qbID = sID;
        msg.token = sToken;
        //send message to server via client (connection)
        client.send(msg);
    }

    /**
     * Authenticate current user with Server  *****************************************************     AUTHENTICATE     ******
     */
    public void AuthenticateUser() {
        // The state is marked IN-PROGRESS before any check, so a caller sees it even when the
        // attempt then fails locally. Every getter read here must return a non-null string,
        // because equals is called on them.
        myMainApp.sAuthenticationState = "IN-PROGRESS";
        String sPlayerID = myMainApp.getMyQBID();
        String sPlayerEmail = myMainApp.getMyUserEmail();
        String sPlayerPassword = myMainApp.getMyPassword();
        String sPlayerName = myMainApp.getMyUsername();
        String sAuthType = myMainApp.getAuthType();
        String sToken = myMainApp.getMyToken();
        //if not entered yet...
        if (sAuthType.equals("")) {
            //do we have a previous harness
            if ((myMainApp.getHarness() != null) && (!sPlayerID.equals(""))) {
                //we have a harness
                myMainApp.setAuthType("PRE-AUTHENTICATED");
            } else {
                //do we have email and password?
                if (!sPlayerEmail.equals("")) {
                    if (!sPlayerPassword.equals("")) {
                        //authenticate using email and password
                        myMainApp.setAuthType("AUTHENTICATE");
                    }
                }
            }
        }
        //no authenticate and authtype set, then app tried to run comms but with no user info?
        sAuthType = myMainApp.getAuthType();
        // The type is re-read because the block above may have just set it. If it is still empty
        // there are no usable credentials: nothing is sent, and the failure is reported through
        // the control queue.
        if (sAuthType.equals("")) {
            //if we get here, the sAuthType is still not properly set
            myMainApp.sAuthenticationState = "@@@AUTHFAILED";
            myMainApp.setIsAuthenticated(false);
            myMainApp.AddToControlMessageQueue("@@@NOUSERINFO", 3f);
        } else {
            //create as new ClientAuthenticationMessage
            ClientAuthenticateMessage msg = new ClientAuthenticateMessage();
            //set reliability of the message
            msg.setReliable(true);
            //otherwise set the auth type
            msg.setsAuthType(sAuthType);
            //depending on how we are authenticating, add correct credentials and send to server
            switch (sAuthType) {
                // Each type sends only the fields it needs. An unrecognised type goes out with
                // just the type and the token.
                case "CREATE":
                    //for new accounts, supply email, password and name
                    msg.setsPlayerEmail(sPlayerEmail);
                    msg.setsPlayerPassword(sPlayerPassword);
                    msg.setsPlayerName(sPlayerName);
                    break;
                case "AUTHENTICATE":
                    //for existing account authentications, supply email and password
                    msg.setsPlayerEmail(sPlayerEmail);
                    msg.setsPlayerPassword(sPlayerPassword);
                    break;
                case "PRE-AUTHENTICATED":
                    //for pre-authenticated accounts, supply ID, password and name
                    msg.setsPlayerID(sPlayerID);
                    msg.setsPlayerPassword(sPlayerPassword);
                    msg.setsPlayerName(sPlayerName);
                    break;
                default:
                    break;
            }
            //finally also supply the token
            msg.setsPlayerToken(sToken);
            //attempt to send authenticate message with supplied details to the server (via the client/connection)
            client.send(msg);
        }
    }

    /**
     * Get whether we are currently connected to the server (via opened client/connection)
     *
     * @return boolean indicating whether we are connected
     */
    public Boolean isConnected() {
        //if no client, then we are not connected either, so return false
        if (client == null) {
            return false;
        }
        // otherwise return whether the client is connected to the server
        return client.isConnected();

    }

    /**
     * Send the supplied message to the server via the client.
     *
     * @param msg1 message which should be sent via the client (connection)
     */
    public void sendMessageViaServer(Message msg1) {
        //if the client has been started, send the message via that connection
        if (client.isStarted()) {
            // A message is sent only once the client is started, which can be before it is
            // connected. A client that never connected is null here and throws.
            client.send(msg1);
        }
    }

    /**
     * Connect to the server and register the listeners *************************************************     CONNECT     ******
     *
     * @return 0 if connected, 99 if the connection could not be made
     */
    public int ConnectToServer() throws IOException {
        // As written the first comparison always holds, so TCP port 9743 and UDP port 9744 are the
        // ones used and the other branches never run.
        int DEFAULT_PORT_TCP = 0;
        int DEFAULT_PORT_UDP = 0;
        if("Staging".equals("Staging")){
            DEFAULT_PORT_TCP = 9743;
            DEFAULT_PORT_UDP = 9744;
        } else if ("Staging".equals("Production")){
            DEFAULT_PORT_TCP = 9243;
            DEFAULT_PORT_UDP = 9244;
        } else if ("Staging".equals("Development")){
            DEFAULT_PORT_TCP = 9543;
            DEFAULT_PORT_UDP = 9544;
        } else if ("Staging".equals("Canary")){
            DEFAULT_PORT_TCP = 9443;
            DEFAULT_PORT_UDP = 9444;
        }
        String[] Result = new String[3];
        // The game name and version passed to Network.connectToServer must match the server's. A
        // "Server client mismatch" disconnect reason is handled below as an out-of-date app. An
        // IOException or a missing native library (UnsatisfiedLinkError) returns 99 with no
        // listeners attached. In that case the static client still holds the previous client
        // object. Util.initializeClasses runs after the connection is made and before start.
        try {
            //connect to the game server
            client = Network.connectToServer("ChatterGamesV2-ExampleDeveloper(c)2022", 23294, "game-server.example", DEFAULT_PORT_TCP, DEFAULT_PORT_UDP);
            //initialise classes for communication
            Util.initializeClasses();

        } catch (IOException ex) {
            return(99);
        } catch (UnsatisfiedLinkError ex) {
            return(99);
        }

        //assign client to state change handler
        client.addClientStateListener(new StateChangeHandler());

        //assign client to message handler
        client.addMessageListener(new MessageHandler(),
                BlockedInChatMessage.class,
                ChatMessage.class,
                ClientJoinMessage.class,
                HandshakeMessage.class,
                ServerJoinMessage.class,
                ClientGamesListRequest.class,
                ClientNotificationMessage.class,
                EnterExistingGameMessage.class,
                MoveMessage.class,
                ServerExisitingGameDetailsMessage.class,
                ServerGamesListEndMessage.class,
                ServerGamesListMessage2.class,
                ServerPlayerDataMessage.class,
                ServerRemovePlayerMessage.class,
                StartNewGameMessage.class,
                StartExistingGameMessage.class,
                EndGameMessage.class,
                SwitchPlayerMessage.class,
                ServerAddPlayerMessage.class,
                ClientPresenceMessage.class,
                ServerPresenceMessage.class,
                ClientAIMoveMessage.class,
                ServerAIMoveMessage.class,
                ClientAuthenticateMessage.class,
                ServerAuthenticateMessage.class,
                ServerNotificationMessage.class,
                TimerUpdateMessage.class,
                DisconnectMessage.class);

        //assign client to error handler (*not on iOS*)
        if (!myMainApp.getDeviceOSType().toUpperCase().equals("IOS")) {
            // The error listener, and with it the automatic reconnect, is skipped on iOS. All
            // listeners are added before start, so no early event is missed. Each call registers
            // new handler instances on the new client.
            client.addErrorListener(new ErrorHandler());
        }

        //start the client i.e. open connection between this device and the server
        client.start();
        // 0 only means the client was started. clientConnected reports when the connection is
        // established.
        return(0);
    }

    ;

    /**
     * Close the client and the app
     */
    private void EndApp() {
        //close client
        closeClient();
        //close the app (defined in Main _appThread)
        myMainApp.closeAll("");
    }

    ;

    /**
     * Create a popup AlertBox object on the UI Screen
     */
    public void ShowPopupAlert(String sTitle, String sMessage, String CancelAction, String OKAction, String sDetails) {
        //create the alert box
        AlertBox alert = new AlertBox(myMainApp.screen, Vector2f.ZERO, new Vector2f(500f, 500f)) {
            // The OK button, labelled Close, shuts down the client and the whole app, not just
            // this box.
            @Override
            //override the onButtonOKPressed method to close the game
            public void onButtonOkPressed(MouseButtonEvent evt, boolean toggled) {
                //close the app (defined in Main _appThread)
                EndApp();
                //in this case, we let AlertBox handle the closing of the alertbox ;-)
                hideWithEffect();
            }
        };
        alert.setWindowTitle(sTitle);
        alert.setMsg(sMessage);
        alert.setButtonOkText("Close");
        alert.setlockToParentBounds(true);
        alert.setClippingLayer(alert);
        // The box opens at 500x500 and may be shrunk to 150x180, kept within its parent's bounds.
        alert.setMinDimensions(new Vector2f(150f, 180f));
        myMainApp.screen.addElement(alert);
        // The box is centred only after it is added to the screen, once it has a parent to centre
        // against.
        alert.centerToParent();
    }

    /**
     * Class attached to handler that listens for messages from the server and reacts appropriately  ******************************     MESSAGE HANDLER     ******
     */
    private class MessageHandler implements MessageListener<Client> {
        /**
         * This runs on the network thread. Anything that touches the scene, the HUD or the timers
         * is wrapped in myMainApp.enqueue so it runs on the application update thread, while plain
         * state fields are set directly here. Each message reaches at most one branch of the
         * instanceof chain. ChatMessage is tested on its own and then still enters the chain, and
         * registered types that have no branch are ignored. The method is synchronized on this
         * handler instance. Every reconnect registers a new handler, so each handler has its own
         * lock.
         */
        @Override
        public synchronized void messageReceived(Client source, Message message) {
            if (message instanceof ChatMessage) {
                ChatMessage message1 = (ChatMessage) message;
            }
            // Any DisconnectMessage is reported to the control queue as a duplicate login,
            // whatever its reason.
            if (message instanceof DisconnectMessage) {
                myMainApp.AddToControlMessageQueue("@@@DUPLICATE-LOGIN", 99f);
            } else
                //message received is a HandShakeMessage (from the server)
                if (message instanceof HandshakeMessage) {
                    HandshakeMessage msg = (HandshakeMessage) message;
                    Logger.getLogger(MessageHandler.class.getName()).log(Level.INFO, "Got handshake message back");
                    System.out.println("GOT A HANDSHAKE MESSAGE.......");
                    System.out.println("DONE WITH HANDSHAKE MESSAGE.......");
                } else
                    //message received is a Authenticate Message (from the server)
                    if (message instanceof ServerAuthenticateMessage) {
                        ServerAuthenticateMessage msg = (ServerAuthenticateMessage) message;
                        System.out.println("Result Cocde= " + msg.getsResultCode() + "   , Result Message=" + msg.getsResultMessage());
                        //register the result code and message
                        myMainApp.setMyResultCode(msg.getsResultCode());
                        myMainApp.setMyResultMessage(msg.getsResultMessage());
                        //get the player details from the server
                        System.out.println("=====================================");
                        System.out.println("Authenticate Message From Server:");
                        System.out.println("Result Code: " + msg.getsResultCode());
                        System.out.println("Result Message: " + msg.getsResultMessage());
                        System.out.println("Name: " + msg.getsPlayerName());
                        System.out.println("Email: " + msg.getsPlayerEmail());
                        System.out.println("ID: " + msg.getsPlayerID());
                        System.out.println("Token: " + (msg.getsPlayerToken() != null ? "<received>" : "null"));
                        System.out.println("=====================================");
                        if (msg.getsPlayerToken() != null) {
                            myMainApp.SetMyToken(msg.getsPlayerToken());
                        }
                        //test the authentication result (authenticated or newly created user)
                        if (msg.getsResultCode().equals("Authenticated") || msg.getsResultCode().equals("User Created")) {
                            //we're authenticated, send connected message to connection controller
                            System.out.println("CONNECTED & AUTHENTICATED");
                            myMainApp.sConnectionState = "CONNECTED";
                            myMainApp.sAuthenticationState = "AUTHENTICATED";
                            //save user details in current state of Main
                            myMainApp.SetMyUsername(msg.getsPlayerName());
                            myMainApp.SetMyEmail(msg.getsPlayerEmail());
                            myMainApp.SetMyQBID(msg.getsPlayerID());
                            myMainApp.setMyResultCode(msg.getsResultCode());
                            myMainApp.setMyResultMessage(msg.getsResultMessage());
                            //save the main app state with user information
                            System.out.println("SAVING GAME");
                            myMainApp.SaveGame();
                            System.out.println("FINISHED SAVING");
                            //now we are logged on allow app option screen to progress
                            myMainApp.setIsAuthenticated(true);
                            //display the post-user-data-entered options screen (welcome etc.)
                            if (!myMainApp.bWelcomed) {
                                myMainApp.AddToControlMessageQueue("@@@Welcome", 3f);
                            };
                        } else {
                            myMainApp.sAuthenticationState = "FAILED";
                            myMainApp.setIsAuthenticated(false);
                            myMainApp.AddToControlMessageQueue("@@@FAILED", 3f);
                        }
                    } else
                        if (message instanceof TimerUpdateMessage) {
                            //cast to correct type of message
                            final TimerUpdateMessage msg = (TimerUpdateMessage) message;
                            Logger.getLogger(CommsClient.class.getName()).log(Level.INFO, "Got Timer Update Message from Server");
                            System.out.println("Timer Update from Server.....");
                            System.out.println("Updated Timers for GameID: " + msg.GameID);
                            System.out.println("Timer 1: " + msg.Player1Timer);
                            System.out.println("Timer 2: " + msg.Player2Timer);
                            System.out.println("Who Name: " + msg.UpdatedByName);
                            System.out.println("Who ID: " + msg.UpdatedByID);
                            System.out.println("Last Control: " + msg.Control);
                            //is this message for the game we are playing?
                            if (!msg.GameID.equals("ID?")) {
                                if (msg.GameID.equals(myMainApp.sMyGameID)) {
                                    if (msg.UpdatedByID.equals(myMainApp.sMyQBID) && !myMainApp.sMyOpponentType.equals("AI") && !myMainApp.sMyOpponentType.equals("Offline")) {
                                        //the message has our ID, so it is one of our own messages
                                        System.out.println("ignore because this was my message I sent");
                                    } else {
                                        //we're good to use the message. it's not one of ours!
                                        System.out.println("ok, my game send by opponent. Control " + msg.Control + "  t1= " + msg.Player1Timer + "  t2= " + msg.Player2Timer);
                                        System.out.println("Control: " + msg.Control + "  Timer Update: " + msg.Player1Timer + "  Timer Update: " + msg.Player2Timer + "  ");
                                        // Both timers are parsed before the switch. A timer string
                                        // that is not an integer throws NumberFormatException even
                                        // for SWITCH or STOP, and then nothing below runs. The
                                        // values are final so the enqueued callables can capture
                                        // them.
                                        final int iTimer1 = Integer.parseInt(msg.Player1Timer);
                                        final int iTimer2 = Integer.parseInt(msg.Player2Timer);
                                        switch (msg.Control) {
                                            case "START":
                                                //set opponent connected and start timers
                                                myMainApp.enqueue(new Callable<Void>() {
                                                    @Override
                                                    public Void call() {
                                                        myMainApp.bClocksReady = true;
                                                        myMainApp.bOpponentConnected = true;
                                                        myMainApp.StartTimers(iTimer1, iTimer2);
                                                        return null;
                                                    }
                                                });
                                                break;
                                            case "SWITCH":
                                                //switch clocks between players
                                                myMainApp.enqueue(new Callable<Void>() {
                                                    @Override
                                                    public Void call() {
                                                        myMainApp.ClockSwitchPlayers();
                                                        return null;
                                                    }

                                                });

                                                break;
                                            case "STOP":
                                                //stop timers
                                                myMainApp.enqueue(new Callable<Void>() {
                                                    @Override
                                                    public Void call() {
                                                        myMainApp.StopTimers();
                                                        return null;
                                                    }

                                                });

                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        } else       //message received is a JoinMessage (from the server)
                            if (message instanceof ServerJoinMessage) {
                                //cast to correct type of message
                                ServerJoinMessage msg = (ServerJoinMessage) message;
                                // rejected is a string. Only "true", in any letter case, counts as
                                // rejected. A null or any other value means the login went
                                // through.
                                if (Boolean.parseBoolean(msg.rejected)) {
                                    Logger.getLogger(CommsClient.class.getName()).log(Level.INFO, "Server ditched us! Cant login.");
                                    myMainApp.setIsConnected(false);
                                } else {
                                    //log display status if info level log messages allowed
                                    Logger.getLogger(CommsClient.class.getName()).log(Level.INFO, "Got login message back, we're in");
                                }
                            } else     //message received is a Start New Game Message (from client)
                                if (message instanceof StartNewGameMessage) {
                                    //cast to correct type of message
                                    final StartNewGameMessage msg = (StartNewGameMessage) message;
                                    //set the global message
                                    myMainApp.setStoredStartMessage(msg);
                                    //signal we had a start message queued
                                    myMainApp.AddToControlMessageQueue("@@@StartNewGameMessage", 0f);
                                } else
                                    if (message instanceof ServerAIMoveMessage) {
                                        //cast to correct type of message
                                        final ServerAIMoveMessage msg = (ServerAIMoveMessage) message;
                                        System.out.println("Got AI Move from Server****************************");
                                        //set the global message
                                        myMainApp.pushServerAIMoveMessage(msg);
                                        //signal we had an AI message queued
                                        myMainApp.AddToControlMessageQueue("@@@AIMoveMessage", 0f);
                                        System.out.println("Queued AI Move from Server********************************************************");
                                    } else
                                        if (message instanceof BlockedInChatMessage) {
                                            //cast to correct type of message
                                            final BlockedInChatMessage msg = (BlockedInChatMessage) message;
                                            //is this first of list of blocked players?
                                            if (msg.bFirstMessage.equals("YES")) {
                                                //if so clear blocked players
                                                myMainApp.BlockedPlayers.detachAllChildren();
                                            }
                                            //is this message about blocking or unblocking a player?
                                            if (msg.BlockedOrUnblocked.equals("BLOCKED")) {
                                                //block a player
                                                Node NewNode = new Node();
                                                NewNode.setUserData("BlockerID", msg.BlockerID);
                                                NewNode.setUserData("BlockerName", msg.BlockerName);
                                                NewNode.setUserData("BlockeeID", msg.BlockeeID);
                                                NewNode.setUserData("BlockeeName", msg.BlockeeName);
                                                myMainApp.BlockedPlayers.attachChild(NewNode);
                                            } else {
                                                //remove player from block list (backwards, so detaching does not shift unvisited children)
                                                int iMaxPlayers = myMainApp.BlockedPlayers.getQuantity();
                                                for (int z = iMaxPlayers - 1; z >= 0; z--) {
                                                    Node blchild = (Node) myMainApp.BlockedPlayers.getChild(z);
                                                    // A match needs both IDs. Every node built above
                                                    // carries both keys.
                                                    if ((blchild.getUserData("BlockerID").equals(msg.BlockerID)) && (blchild.getUserData("BlockeeID").equals(msg.BlockeeID))) {
                                                        myMainApp.BlockedPlayers.detachChild(blchild);
                                                    }
                                                }
                                            }
                                        } else   // mesage is StartExistingGameMessage (from client)
                                            if (message instanceof StartExistingGameMessage) {
                                                //cast to correct type of message
                                                final StartExistingGameMessage msg = (StartExistingGameMessage) message;
                                                //replace "null" QBIDs with empty strings
                                                if (msg.Player1QBID.equals("null")) {
                                                    msg.Player1QBID = "";
                                                }
                                                if (msg.Player2QBID.equals("null")) {
                                                    msg.Player2QBID = "";
                                                }
                                                //when timers haven't started or have stopped, duration is zero
                                                if ((msg.Player1Timer.equals("")) || (msg.Player2Timer.equals(""))) {
                                                    msg.ClockDuration = "0";
                                                }
                                                //store values in state object for later use
                                                myMainApp.Player1 = msg.Player1Name;
                                                myMainApp.Player1QBID = msg.Player1QBID;
                                                myMainApp.Player2 = msg.Player2Name;
                                                myMainApp.Player2QBID = msg.Player2QBID;
                                                //am I player 1 or 2 (is my name the same as player1 name?)
                                                if (msg.Player1Name.equals(myMainApp.sMyName)) {
                                                    //I am colour W this time
                                                    myMainApp.sMyColour = "W";
                                                    myMainApp.sOpponentName = msg.Player2Name;
                                                    myMainApp.sOpponentQBID = msg.Player2QBID;
                                                    myMainApp.sMyPlayerNumber = 1;
                                                    myMainApp.sMyQBID = msg.Player1QBID;
                                                    myMainApp.sMyName = msg.Player1Name;
                                                    myMainApp.sSpinningStop = "WHITE";
                                                } else {
                                                    //I am colour B this time
                                                    myMainApp.sMyColour = "B";
                                                    myMainApp.sOpponentName = msg.Player1Name;
                                                    myMainApp.sMyPlayerNumber = 2;
                                                    myMainApp.sOpponentQBID = msg.Player1QBID;
                                                    myMainApp.sMyQBID = msg.Player2QBID;
                                                    myMainApp.sMyName = msg.Player2Name;
                                                    myMainApp.sSpinningStop = "BLACK";
                                                }
                                                //Store player connection status
                                                myMainApp.sPlayer1ConnectionStatus = msg.Player1InGameStatus;
                                                myMainApp.sPlayer2ConnectionStatus = msg.Player2InGameStatus;
                                                //does this game have timers
                                                if (msg.GameStatusDescription.startsWith("Timed Game")) {
                                                    //does this game have timers and not 11TimedGameWaiting (i.e. waiting for clocks to start when <both> players have made first move)?
                                                    if (!msg.GameStatusDescription.startsWith("11Timed Game Waiting")) {
                                                        myMainApp.sPlayer1Timer = msg.Player1Timer;
                                                        myMainApp.sPlayer2Timer = msg.Player2Timer;
                                                        //end if not ready to commence timers
                                                    }
                                                    //end if timed game
                                                }
                                                //if derek the AI or local only (same as offline), set connection status of opponent to connected
                                                if (myMainApp.Player2.equals("Derek The AI") || myMainApp.Player2.equals("Local")) {
                                                    myMainApp.bOpponentConnected = true;
                                                    myMainApp.sPlayer2ConnectionStatus = "In This Game";
                                                }
                                                //pass details to main state for future use
                                                myMainApp.pushStartExistingGameMessage(msg);
                                                // In an AI game with Black to move, the opponent is
                                                // marked connected and fAITimer is set to 3.0.
                                                // Otherwise the opponent's connection follows the
                                                // other player's in-game status, matched by ID. If
                                                // neither player ID equals sMyQBID,
                                                // bOpponentConnected keeps the value it already had.
                                                if (msg.OpponentType.equals("AI") && msg.NextMove.equals("B")){
                                                    //AI game with the AI to move next
                                                    myMainApp.bOpponentConnected = true;
                                                    myMainApp.pushStartExistingGameMessage(msg);
                                                    myMainApp.fAITimer = 3.0f;
                                                } else {
                                                    //if I am player 1, then is player 2 connected
                                                    if (myMainApp.Player1QBID.equals(myMainApp.sMyQBID)) {
                                                        if (msg.Player2InGameStatus.equals("In This Game")) {
                                                            myMainApp.bOpponentConnected = true;
                                                        } else {
                                                            myMainApp.bOpponentConnected = false;
                                                        }
                                                    }
                                                    //if I am player 2, then is player 1 connected
                                                    if (myMainApp.Player2QBID.equals(myMainApp.sMyQBID)) {
                                                        if (msg.Player1InGameStatus.equals("In This Game")) {
                                                            myMainApp.bOpponentConnected = true;
                                                        } else {
                                                            myMainApp.bOpponentConnected = false;
                                                        }
                                                    }
                                                }
                                                //export NextAction
                                                myMainApp.setPlayerToGoNext(msg.NextMove);
                                                //ensure not passing and playing or AI
                                                myMainApp.bPassAndPlay = false;
                                                myMainApp.bAIOn = false;
                                                myMainApp.iAIAutoPlay = 0;
                                                //if game already over, gather details and send game over message to server (to update status of game on server)
                                                if (msg.GameStatusCode.equals("GAMEOVER")) {
                                                    myMainApp.GameOver = true;
                                                    myMainApp.GameOverMessage = "Game Over";
                                                    String sPlayerWon = "";
                                                    String sPlayerLost = "";
                                                    if (myMainApp.Player1QBID.equals(msg.PlayerWonID)) {
                                                        sPlayerWon = msg.Player1Name;
                                                        sPlayerLost = msg.Player2Name;
                                                    } else {
                                                        sPlayerLost = msg.Player1Name;
                                                        sPlayerWon = msg.Player2Name;
                                                    }
                                                    SendEndGameMessage(msg.GameID, sPlayerLost, sPlayerWon, msg.GameOverStatusCode, "Game Over");
                                                }
                                                //set Opponent Type
                                                myMainApp.sMyOpponentType = msg.OpponentType;
                                                //if opponent is online then do not allow pass and play or AI
                                                if (myMainApp.sMyOpponentType.equals("Online")) {
                                                    myMainApp.bPassAndPlay = false;
                                                    myMainApp.bAIOn = false;
                                                    myMainApp.iAIAutoPlay = 0;
                                                }
                                                //if opponent is offline then also allow passing and playing (local)
                                                if (myMainApp.sMyOpponentType.equals("Offline")) {
                                                    myMainApp.bPassAndPlay = true;
                                                    myMainApp.bAIOn = false;
                                                    myMainApp.iAIAutoPlay = 0;
                                                }
                                                //if opponent is AI then also activate AI and pass and play
                                                if (myMainApp.sMyOpponentType.equals("AI")) {
                                                    myMainApp.bPassAndPlay = true;
                                                    myMainApp.bAIOn = true;
                                                    myMainApp.iAIAutoPlay = 3;
                                                }
                                                //if opponent is new invite, then do not activate AI or passing and playing
                                                if (myMainApp.sMyOpponentType.equals("Invited")) {
                                                    myMainApp.bPassAndPlay = false;
                                                    myMainApp.bAIOn = false;
                                                    myMainApp.iAIAutoPlay = 0;
                                                }
                                                //queue update to HUD within state with new game parameters
                                                myMainApp.enqueue(new Callable<Void>() {
                                                    @Override
                                                    public Void call() {
                                                        String sGamePosition;
                                                        if (msg.GamePosition == null) {
                                                            sGamePosition = "";
                                                        } else {
                                                            sGamePosition = msg.GamePosition;
                                                        }

                                                        myMainApp.bGlobalModal = false;
                                                        // This is done inside the callable, just before
                                                        // createState, so both timers reach createState as
                                                        // "0".
                                                        if (msg.ClockDuration.equals("0")) {
                                                            msg.Player1Timer = "0";
                                                            msg.Player2Timer = "0";
                                                        }
                                                        myMainApp.createState(msg.GameType, msg.GamePosition, msg.GameStatusCode, msg.ClockDuration, msg.Player1Timer, msg.Player2Timer);
                                                        //move to deal with latest move data
                                                        if (myMainApp.showMoveNode != null) {
                                                            //only if values exist for latest move
                                                            //register default out of range values
                                                            float yy = 999.0f;
                                                            float xx = 999.0f;
                                                            float yy2 = 999.0f;
                                                            float xx2 = 999.0f;
                                                            //are latest move values set?
                                                            if ((msg.LfrombX != null) && (msg.LfrombY != null)) {
                                                                //are they actually set, or are they empty or the text "null" (no move yet, or a pass)
                                                                if (!msg.LfrombX.equals("") && !msg.LfrombY.equals("") && !msg.LdestbX.equals("null") && !msg.LdestbY.equals("null")) {
                                                                    //then get the destination piece
                                                                    int tDestLoc;
                                                                    // The destination square is packed as X*10+Y into
                                                                    // the board index, so bX=3 and bY=5 read
                                                                    // boardArray[35]. The entry's third character (index
                                                                    // 2) is taken as the colour of the piece that moved,
                                                                    // so any entry read here needs at least three
                                                                    // characters. A blank or "null" destination does not
                                                                    // reach this point.
                                                                    tDestLoc = (Integer.parseInt(msg.LdestbX) * 10) + Integer.parseInt(msg.LdestbY);
                                                                    String sDestPiece = myMainApp.boardArray[tDestLoc];
                                                                    //get colour of destination piece
                                                                    char cCol = sDestPiece.charAt(2);
                                                                    //for games other than Chess and Othello, the next player follows from the colour of the last moved piece
                                                                    if (!msg.GameType.equals("Chess")) {
                                                                        if (!msg.GameType.equals("Othello")) {
                                                                            if (cCol == 'B') {
                                                                                myMainApp.setPlayerToGoNext("W");
                                                                            } else {
                                                                                myMainApp.setPlayerToGoNext("B");
                                                                                if(myMainApp.sMyOpponentType.equals("AI")){
                                                                                    //AI to move next
                                                                                    myMainApp.bGlobalModal = true;
                                                                                    myMainApp.fAITimer = 3.0f;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    //set player intialise colour
                                                                    if (myMainApp.Player1.equals(myMainApp.sMyName)) {
                                                                        myMainApp.sMyColour = "W";
                                                                    } else {
                                                                        myMainApp.sMyColour = "B";
                                                                    }
                                                                    //start High Lighting last move
                                                                    if (msg.LfrombX.equals("null") || msg.LfrombY.equals("null")) {
                                                                        //must be a pass
                                                                    } else {
                                                                        // Board coordinates 1 to 8 map to scene offsets of
                                                                        // 9-2n: 1 gives 7, 3 gives 3, 4 gives 1, 5 gives -1
                                                                        // and 8 gives -7. Any value outside 1 to 8 leaves
                                                                        // the 999 default in place, and that default later
                                                                        // stops the highlight. The destination square below
                                                                        // uses the same mapping.
                                                                        for (int x = 1; x <= 8; x++) {
                                                                            switch (Integer.parseInt(msg.LfrombX)) {
                                                                                case 1:
                                                                                    xx = 7;
                                                                                    break;
                                                                                case 2:
                                                                                    xx = 5;
                                                                                    break;
                                                                                case 3:
                                                                                    xx = 3;
                                                                                    break;
                                                                                case 4:
                                                                                    xx = 1;
                                                                                    break;
                                                                                case 5:
                                                                                    xx = -1;
                                                                                    break;
                                                                                case 6:
                                                                                    xx = -3;
                                                                                    break;
                                                                                case 7:
                                                                                    xx = -5;
                                                                                    break;
                                                                                case 8:
                                                                                    xx = -7;
                                                                                    break;
                                                                            }
                                                                        }
                                                                        //Process Y Value
                                                                        for (int y = 1; y <= 8; y++) {
                                                                            switch (Integer.parseInt(msg.LfrombY)) {
                                                                                case 1:
                                                                                    yy = 7;
                                                                                    break;
                                                                                case 2:
                                                                                    yy = 5;
                                                                                    break;
                                                                                case 3:
                                                                                    yy = 3;
                                                                                    break;
                                                                                case 4:
                                                                                    yy = 1;
                                                                                    break;
                                                                                case 5:
                                                                                    yy = -1;
                                                                                    break;
                                                                                case 6:
                                                                                    yy = -3;
                                                                                    break;
                                                                                case 7:
                                                                                    yy = -5;
                                                                                    break;
                                                                                case 8:
                                                                                    yy = -7;
                                                                                    break;
                                                                            }
                                                                        }
                                                                    }
                                                                    //Process Last Move Destination
                                                                    if (msg.LdestbX.equals("null") || msg.LdestbY.equals("null")) {
                                                                        //must be a pass
                                                                    } else {
                                                                        for (int x = 1; x <= 8; x++) {
                                                                            switch (Integer.parseInt(msg.LdestbX)) {
                                                                                case 1:
                                                                                    xx2 = 7;
                                                                                    break;
                                                                                case 2:
                                                                                    xx2 = 5;
                                                                                    break;
                                                                                case 3:
                                                                                    xx2 = 3;
                                                                                    break;
                                                                                case 4:
                                                                                    xx2 = 1;
                                                                                    break;
                                                                                case 5:
                                                                                    xx2 = -1;
                                                                                    break;
                                                                                case 6:
                                                                                    xx2 = -3;
                                                                                    break;
                                                                                case 7:
                                                                                    xx2 = -5;
                                                                                    break;
                                                                                case 8:
                                                                                    xx2 = -7;
                                                                                    break;
                                                                            }
                                                                        }
                                                                        //Process Y Value
                                                                        for (int y = 1; y <= 8; y++) {
                                                                            switch (Integer.parseInt(msg.LdestbY)) {
                                                                                case 1:
                                                                                    yy2 = 7;
                                                                                    break;
                                                                                case 2:
                                                                                    yy2 = 5;
                                                                                    break;
                                                                                case 3:
                                                                                    yy2 = 3;
                                                                                    break;
                                                                                case 4:
                                                                                    yy2 = 1;
                                                                                    break;
                                                                                case 5:
                                                                                    yy2 = -1;
                                                                                    break;
                                                                                case 6:
                                                                                    yy2 = -3;
                                                                                    break;
                                                                                case 7:
                                                                                    yy2 = -5;
                                                                                    break;
                                                                                case 8:
                                                                                    yy2 = -7;
                                                                                    break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            //highlight the last move if all its coordinates were found
                                                            if ((xx < 99.0f) && (yy < 99.0f) && (xx2 < 99.0f) && (yy2 < 99.0f)) {
                                                                myMainApp.highlightLastMove(xx, yy, xx2, yy2);
                                                            }
                                                        }

                                                        //  Ensure QBIDs are not null
                                                        if (myMainApp.sMyQBID == null) {
                                                            myMainApp.sMyQBID = "";
                                                        }
                                                        if (myMainApp.sOpponentQBID == null) {
                                                            myMainApp.sOpponentQBID = "";
                                                        }
                                                        //if game over then make sure we display game over details
                                                        myMainApp.logic.CheckIfGameOver(msg.NextMove);
                                                        //update HUD in Menu State with newly loaded data
                                                        myMainApp.UpdateHUD();
                                                        //if both players have IDs then SendNotifications
                                                        if (!myMainApp.sMyQBID.equals("") && !myMainApp.sOpponentQBID.equals("")) {
                                                            myMainApp.SendNotificationToID("JoinMessage", "", myMainApp.sOpponentQBID, msg.GameID, msg.GameType);
                                                            myMainApp.bChatActive = true;
                                                        } else {
                                                            myMainApp.bChatActive = false;
                                                        }

                                                        //finished
                                                        return null;
                                                    }
                                                });
                                            } else   //message is a ServerExistingGameDetailsMessage (from client)
                                                if (message instanceof ServerExisitingGameDetailsMessage) {
                                                    //cast to correct type of message
                                                    final ServerExisitingGameDetailsMessage msg = (ServerExisitingGameDetailsMessage) message;
                                                    //set global state flag to indicate that we are bouncing
                                                    myMainApp.bIsBouncing = true;
                                                    //log the piece details when no piece taken value is given
                                                    if (msg.PieceTaken == null) {
                                                        System.out.println("GAME DETAIL: " + msg.Name);
                                                        System.out.println("           : " + msg.x);
                                                        System.out.println("           : " + msg.y);
                                                        System.out.println("           : " + msg.z);
                                                        System.out.println("           : " + msg.bX);
                                                        System.out.println("           : " + msg.bY);
                                                    }
                                                    if ((msg.bX.equals("1")) && (msg.bY.equals("6"))) {
                                                        int i = 1;
                                                    }
                                                    //queue up update of pieces with new settings
                                                    myMainApp.enqueue(new Callable<Void>() {
                                                        @Override
                                                        public Void call() {
                                                            myMainApp.sGameTypeSelected = msg.GameType;
                                                            //right, if 4 in a row, drop into column - make move
                                                            if (msg.GameType.equals("4InARow")) {
                                                                myMainApp.DropC4PieceInColumn(Integer.parseInt(msg.bX), Integer.parseInt(msg.bY), msg.Colour);
                                                            } else {
                                                                //register game type
                                                                myMainApp.sGameTypeSelected = msg.GameType;
                                                                //create the piece at its position with the game settings
                                                                myMainApp.CreatePiece(msg.Name, Float.parseFloat(msg.x), Float.parseFloat(msg.y), Float.parseFloat(msg.z), 0f, Float.parseFloat(msg.spin),
                                                                        Integer.parseInt(msg.bX), Integer.parseInt(msg.bY), msg.Colour, msg.PieceType, (Boolean.parseBoolean(msg.PieceTaken)), 15, 20, 3, 10, 0.2f);
                                                                //bounce the pieces
                                                                myMainApp.startBounceState();
                                                            }
                                                            //finished
                                                            return null;
                                                        }
                                                    });
                                                } else   //message is a ServerAddPlayerMessage (from the server)
                                                    if (message instanceof ServerAddPlayerMessage) {
                                                        //cast to correct type of message
                                                        final ServerAddPlayerMessage msg = (ServerAddPlayerMessage) message;
                                                        //is this add player message about my current game?
                                                        if (msg.gameID.equals(myMainApp.sMyGameID)) {
                                                            myMainApp.sOpponentName = msg.name;
                                                            //Am I player1, if so firstly ensure player name is remaining as current name
                                                            if (myMainApp.Player1.equals(myMainApp.sMyName)) {
                                                                myMainApp.Player2 = msg.name;
                                                                myMainApp.Player1 = myMainApp.sMyName;
                                                                myMainApp.Player2QBID = msg.QBID;
                                                                myMainApp.sOpponentName = myMainApp.Player2;
                                                                myMainApp.sOpponentQBID = myMainApp.Player2QBID;
                                                            } else {
                                                                //nope, I am player 2.  Set player 2 name to my name and player 1 name to other person
                                                                myMainApp.Player2 = myMainApp.sMyName;
                                                                myMainApp.Player1 = msg.name;
                                                                myMainApp.Player1QBID = msg.QBID;
                                                                myMainApp.sOpponentName = myMainApp.Player1;
                                                                myMainApp.sOpponentQBID = myMainApp.Player1QBID;
                                                            }
                                                            myMainApp.enqueue(new Callable<Void>() {
                                                                @Override
                                                                public Void call() {
                                                                    //update HUD
                                                                    myMainApp.UpdateHUD();
                                                                    //if message about someone other than me?
                                                                    if (!msg.name.equals(myMainApp.sMyName)) {
                                                                        //display message about the new opponent of my game
                                                                        myMainApp.GUIMessage(msg.name + " just joined your game");
                                                                    }
                                                                    //activate chat when both players have IDs
                                                                    if (myMainApp.sMyQBID != null) {
                                                                        if (myMainApp.sOpponentQBID != null) {
                                                                            if ((!myMainApp.sMyQBID.equals("")) && (!myMainApp.sOpponentQBID.equals(""))) {
                                                                                myMainApp.bChatActive = true;
                                                                                if (myMainApp.harness != null) {
                                                                                }
                                                                            } else {
                                                                                myMainApp.bChatActive = false;
                                                                            }
                                                                        }
                                                                    }

                                                                    //finished
                                                                    return null;
                                                                }
                                                            });
                                                        } else {
                                                            //not about me - about one of my other games
                                                            //display message about an opponent joining one of your other games
                                                            myMainApp.AddToControlMessageQueue("@@@MESSAGE" + "Someone joined one of your other games.", 10f);
                                                        }
                                                        //message is EnterExistingGameMessage message (from the server)
                                                    } else if (message instanceof EnterExistingGameMessage) {
                                                        //cast to correct type of message
                                                        final EnterExistingGameMessage msg = (EnterExistingGameMessage) message;
                                                        //set global game ID to the ID received from the message
                                                        myMainApp.sMyGameID = msg.GameID;
                                                        //set opponent name to the opponent received from the message
                                                        myMainApp.sOpponentName = msg.Name;
                                                    } else if (message instanceof ServerPresenceMessage) {
                                                        //cast to correct type of message
                                                        final ServerPresenceMessage msg = (ServerPresenceMessage) message;
                                                        //queue up the move of the highlight squares (the scene is changed on the render thread)
                                                        myMainApp.enqueue(new Callable<Void>() {
                                                            @Override
                                                            public Void call() {
                                                                //if presence allowed
                                                                if (myMainApp.showMoveNode != null) {
                                                                    //register from location
                                                                    if (msg.Lfromx != null) {
                                                                        //register from location
                                                                        Geometry sourceSquare = (Geometry) myMainApp.showMoveNode.getChild("From");
                                                                        sourceSquare.setLocalTranslation(Float.parseFloat(msg.Lfromx), -0.19f, Float.parseFloat(msg.Lfromz));
                                                                    }
                                                                    //register destination location
                                                                    if (msg.Ldestx != null) {
                                                                        Geometry destSquare = (Geometry) myMainApp.showMoveNode.getChild("To");
                                                                        destSquare.setLocalTranslation(Float.parseFloat(msg.Ldestx), -0.19f, Float.parseFloat(msg.Ldestz));
                                                                    }
                                                                }
                                                                //finished
                                                                return null;
                                                            }
                                                        });


                                                        //message is EndGameMessage (from the server)
                                                    } else if (message instanceof EndGameMessage) {
                                                        //cast to correct type of message
                                                        final EndGameMessage msg = (EndGameMessage) message;
                                                        //is this message about my game?
                                                        if (msg.GameID.equals(myMainApp.sMyGameID)) {
                                                            //yes? then enqueue the end game details
                                                            myMainApp.enqueue(new Callable<Void>() {
                                                                @Override
                                                                public Void call() {
                                                                    //stop the timers
                                                                    myMainApp.StopTimers();
                                                                    //set message to the one received from server (about game over)
                                                                    myMainApp.GameOverMessage = msg.GameOverMessage;
                                                                    //queue up the message display
                                                                    myMainApp.GUIMessage(myMainApp.GameOverMessage);
                                                                    //finally set global state variable to game over
                                                                    myMainApp.GameOver = true;
                                                                    //show the close button
                                                                    myMainApp.getMenuState().SGCloseButton2.setIsVisible();
                                                                    myMainApp.getMenuState().SGCloseButton2.show();
                                                                    //Finished
                                                                    return null;
                                                                }
                                                            });
                                                        } else {
                                                            myMainApp.AddToControlMessageQueue("@@@MESSAGE" + "One of your other games ended.", 10f);
                                                        }
                                                    //message is ServerNotificationMessage message (from the server)
                                                    } else if (message instanceof ServerNotificationMessage) {
                                                        //cast to correct type of message
                                                        final ServerNotificationMessage msg = (ServerNotificationMessage) message;
                                                        //initialise message used for in game display of message and for out of game display of message
                                                        String sThisGameMessage = "";
                                                        String sDiffGameMessage = "";
                                                        String sSubTitle = "";
                                                        // This starts true, so an unknown type is shown as a
                                                        // simple message.
                                                        Boolean bSimpleMessage = true;
                                                        //depending on the type of notification to be sent to the user, form appropriate contents for each type of message
                                                        switch (msg.sMessageType) {
                                                            case "JoinMessage":
                                                                //if it's from same game, need to register join
                                                                if (msg.sMessageGameID.equals(myMainApp.sMyGameID)) {
                                                                    //update so we know our opponnent is now connected (online!)
                                                                    myMainApp.bOpponentConnected = true;
                                                                    //if my name is thesame as player1 in game
                                                                    if (myMainApp.Player1.equals(myMainApp.sMyName)) {
                                                                        //set player2 name to the name of the person we received about
                                                                        myMainApp.Player2 = msg.sMessageFromName;
                                                                        myMainApp.Player2QBID = msg.sMessageFromID;
                                                                        myMainApp.sPlayer2ConnectionStatus = "In This Game";
                                                                    }
                                                                    //if my name is thesame as player2 in game
                                                                    if (myMainApp.Player2.equals(myMainApp.sMyName)) {
                                                                        //set player1 name to name of opponent we now know about
                                                                        myMainApp.Player1 = msg.sMessageFromName;
                                                                        myMainApp.Player1QBID = msg.sMessageFromID;
                                                                        myMainApp.sPlayer1ConnectionStatus = "In This Game";
                                                                    }
                                                                }
                                                                sThisGameMessage = msg.sMessageFromName + " just joined this game";
                                                                sDiffGameMessage = msg.sMessageFromName + " just joined one of your games";
                                                                bSimpleMessage = false;
                                                                // The attendance notices and bClocksReady need a
                                                                // timed game with both players "In This Game". The
                                                                // join above may just have set our opponent's
                                                                // status. This check runs for a join to any game,
                                                                // but it reads the current game's state.
                                                                if (myMainApp.bIsThisGameTimed()) {
                                                                    if (myMainApp.sPlayer1ConnectionStatus.equals("In This Game")) {
                                                                        if (myMainApp.sPlayer2ConnectionStatus.equals("In This Game")) {
                                                                            if (myMainApp.bIsThisGameTimed()) {
                                                                                //is it my turn to move?
                                                                                myMainApp.AddToControlMessageQueue("@@@MESSAGE" + "Both players are now in attendance so this game can commence.", 10f);
                                                                                if (myMainApp.getPlayerToGoNext().equals(myMainApp.sMyColour)) {
                                                                                    myMainApp.AddToControlMessageQueue("@@@MESSAGE" + "It's your turn to move.", 10f);
                                                                                    myMainApp.AddToControlMessageQueue("@@@MESSAGE" + "The game will commence when your select a piece.", 10f);
                                                                                    //it's not my turn to move
                                                                                } else {
                                                                                    myMainApp.AddToControlMessageQueue("@@@MESSAGE" + "It's your opponent's turn to move.", 10f);
                                                                                    myMainApp.AddToControlMessageQueue("@@@MESSAGE" + "The game will commence when they select a piece.", 10f);
                                                                                }
                                                                                //allow clocks to run
                                                                                myMainApp.bClocksReady = true;
                                                                            }
                                                                            if (msg.sMessageGameID.equals(myMainApp.sMyGameID)) {
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            case "TauntMessage":
                                                                sThisGameMessage = msg.sMessageFromName + " said " + msg.sMessage;
                                                                sDiffGameMessage = sThisGameMessage;
                                                                // For taunts, the sound name travels in
                                                                // sInvitedGameType.
                                                                String sSoundName = msg.sInvitedGameType;
                                                                myMainApp.PlaySound(sSoundName);
                                                                bSimpleMessage = true;
                                                                break;
                                                            case "ChatMessage":
                                                                sThisGameMessage = msg.sMessageFromName + " said " + msg.sMessage;
                                                                sDiffGameMessage = sThisGameMessage;
                                                                bSimpleMessage = true;
                                                                break;
                                                            case "LeaveMessage":
                                                                sThisGameMessage = msg.sMessageFromName + " just left this game";
                                                                sDiffGameMessage = msg.sMessageFromName + " just left one of your games";
                                                                bSimpleMessage = true;
                                                                //if it's from same game, deregister join
                                                                if (msg.sMessageGameID.equals(myMainApp.sMyGameID)) {
                                                                    //update so we know our opponnent is not now connected (online!)
                                                                    myMainApp.bOpponentConnected = false;
                                                                    //if my name is thesame as player1 in game
                                                                    if (myMainApp.Player1.equals(myMainApp.sMyName)) {
                                                                        //set player2 name to the name of the person we received about
                                                                        myMainApp.Player2 = msg.sMessageFromName;
                                                                        myMainApp.Player2QBID = msg.sMessageFromID;
                                                                        myMainApp.sPlayer2ConnectionStatus = "Lobby";
                                                                    }
                                                                    //if my name is thesame as player2 in game
                                                                    if (myMainApp.Player2.equals(myMainApp.sMyName)) {
                                                                        //set player1 name to name of opponent we now know about
                                                                        myMainApp.Player1 = msg.sMessageFromName;
                                                                        myMainApp.Player1QBID = msg.sMessageFromID;
                                                                        myMainApp.sPlayer1ConnectionStatus = "Lobby";
                                                                    }
                                                                }

                                                                myMainApp.enqueue(new Callable<Void>() {
                                                                    @Override
                                                                    public Void call() {
                                                                        //stop timers
                                                                        myMainApp.StopTimers();

                                                                        //finished
                                                                        return null;
                                                                    }
                                                                });

                                                                break;
                                                            case "InviteMessage":
                                                                sThisGameMessage = "You've been invited to " + msg.sInvitedGameType + " with " + msg.sMessageFromName;
                                                                sDiffGameMessage = sThisGameMessage;
                                                                sSubTitle = "Do you wish to accept the invitation?";
                                                                bSimpleMessage = false;
                                                                break;
                                                            case "InviteDeclined":
                                                                sThisGameMessage = msg.sMessageFromName + " Declined Your Invitatiom";
                                                                sDiffGameMessage = msg.sMessageFromName + " Declined Your Invitatiom";
                                                                bSimpleMessage = true;
                                                                break;
                                                            case "InviteAccepted":
                                                                sThisGameMessage = msg.sMessageFromName + " Accepted Your Invitatiom";
                                                                sDiffGameMessage = msg.sMessageFromName + " Accepted Your Invitatiom";
                                                                bSimpleMessage = false;
                                                                break;
                                                            case "YourMoveMessage":
                                                                sThisGameMessage = "Your Move";
                                                                sDiffGameMessage = msg.sMessageFromName + " just made a move in one of your games";
                                                                bSimpleMessage = false;
                                                                break;
                                                            case "OfferDrawMessage":
                                                                sThisGameMessage = msg.sMessageFromName + " just offered a draw.";
                                                                sDiffGameMessage = sThisGameMessage;
                                                                sSubTitle = "Do you wish to accept the draw?";
                                                                bSimpleMessage = false;
                                                                break;
                                                            case "DrawDeclined":
                                                                sThisGameMessage = msg.sMessageFromName + " declined a draw.";
                                                                sDiffGameMessage = sThisGameMessage;
                                                                sSubTitle = "";
                                                                bSimpleMessage = true;
                                                                break;
                                                            // An unknown type still produces an error line,
                                                            // shown as a simple message.
                                                            default:
                                                                //message is not one we recognise so display error anyway
                                                                sThisGameMessage = "ERROR: Unrecognised Message=" + msg.sMessageType;
                                                                sDiffGameMessage = "ERROR: Unrecognised Message=" + msg.sMessageType;

                                                        }
                                                        //update the message including in game or not in game alternatives delivered above
                                                        String sSendMessage = "";
                                                        // The current-game text or the other-game text
                                                        // replaces msg.sMessage only when it is not empty.
                                                        // Otherwise the sender's own text is kept.
                                                        if (msg.sMessageGameID.equals(myMainApp.sMyGameID)) {
                                                            if (!sThisGameMessage.equals("")) {
                                                                sSendMessage = sThisGameMessage;
                                                                msg.sMessage = sSendMessage;
                                                            }
                                                        } else {
                                                            if (!sDiffGameMessage.equals("")) {
                                                                sSendMessage = sDiffGameMessage;
                                                                msg.sMessage = sSendMessage;
                                                            }
                                                        }

                                                        // The flag is copied to a final local so the
                                                        // callable can capture it.
                                                        final Boolean bSimpleMessageResult = bSimpleMessage;
                                                        myMainApp.enqueue(new Callable<Void>() {
                                                            @Override
                                                            public Void call() {
                                                                // Messages of type DeclineInvite are never shown. A
                                                                // simple message shows only its text. Any other
                                                                // message goes out as the record
                                                                // type~message~~fromID~fromName~toID~toName~gameID~gameType.
                                                                // The doubled tilde leaves an empty third field, so
                                                                // whatever reads this record depends on the field
                                                                // positions staying as they are.
                                                                if (!msg.sMessageType.equals("DeclineInvite")) {
                                                                    if (bSimpleMessageResult) {
                                                                        myMainApp.AddToMessageQueue(msg.sMessage, 10f);
                                                                    } else {
                                                                        //display a message (via message handler queue)
                                                                        myMainApp.AddToMessageQueue(msg.sMessageType + "~" + msg.sMessage + "~~" + msg.sMessageFromID + "~" + msg.sMessageFromName + "~" + msg.sMessageToID + "~" + msg.sMessageToName + "~" + msg.sMessageGameID + "~" + msg.sInvitedGameType, 10f);
                                                                    }
                                                                }
                                                                return null;
                                                            }
                                                        });

                                                        //deal with received move message
                                                    } else if (message instanceof MoveMessage) {
                                                        //cast to correct type of message
                                                        final MoveMessage msg = (MoveMessage) message;
                                                        //is this move message for my game - or some other game?!
                                                        if (msg.GameID.equals(myMainApp.sMyGameID)) {
                                                            //queue move message to be used by state object for GUI changes
                                                            System.out.println("Got Move Message");
                                                            myMainApp.pushMoveMessage(msg);
                                                            //signal we had an message queued
                                                            myMainApp.AddToControlMessageQueue("@@@MoveMessage", 0f);
                                                            System.out.println("Queued Move Message");
                                                        }
                                                        //deal with received switch players message
                                                    } else if (message instanceof SwitchPlayerMessage) {
                                                        //cast to correct type of message
                                                        final SwitchPlayerMessage msg = (SwitchPlayerMessage) message;
                                                        //register move details in Main
                                                        myMainApp.setPlayerToGoNext(msg.NextMove);
                                                        //announce who goes next
                                                        if (myMainApp.getPlayerToGoNext().equals("W")) {
                                                            myMainApp.AddToControlMessageQueue("@@@MESSAGE" + "Passed over.  Player to go next is White", 10f);
                                                        } else {
                                                            myMainApp.AddToControlMessageQueue("@@@MESSAGE" + "Passed over.  Player to go next is Black", 10f);
                                                        }
                                                        myMainApp.ResetDestNodes(false);
                                                        //deal with received end of games list message
                                                    } else if (message instanceof ServerGamesListEndMessage) {
                                                        //cast to correct type of message
                                                        final ServerGamesListEndMessage msg = (ServerGamesListEndMessage) message;
                                                        // Game records arrive one per
                                                        // ServerGamesListMessage2 through updateGamesData.
                                                        // This end marker switches the menu to position 1
                                                        // and displays what has been gathered.
                                                        myMainApp.enqueue(new Callable<Void>() {
                                                            @Override
                                                            public Void call() {
                                                                //now games retrieved show game list screen
                                                                myMainApp.iMenuPosition = 1;
                                                                //now retrieved Challenge Game List so display it in GUI
                                                                myMainApp.DisplayPage();
                                                                //hide display message
                                                                myMainApp.getMenuState().lblProgress.setIsVisible(false);
                                                                //finished
                                                                return null;
                                                            }
                                                        });
                                                    } else if (message instanceof ServerGamesListMessage2) {
                                                        //cast to correct type of message
                                                        final ServerGamesListMessage2 msg = (ServerGamesListMessage2) message;
                                                        //update the global games repository with details of the game
                                                        myMainApp.updateGamesData(msg);
                                                    }
        }
    }

    //=========================================================================
    //  END OF MESSAGE HANDLER
    //=========================================================================

    //=========================================================================
    //  START OF STATE CHANGE HANDLER
    //=========================================================================

    /**
     * Class attached to handler that listens for state changes on the client(connect or disconnect)
     *
     */
    private class StateChangeHandler implements ClientStateListener {
        /**
         * The connection is up but the user is not authenticated yet. Nothing here sends
         * credentials.
         */
        @Override
        public void clientConnected(Client c) {
            //state change received
            System.out.println("CLIENT STATE CHANGE TO CONNECTED");
            //set connection state on current instance of main to connected
            myMainApp.sConnectionState = "CONNECTED";
            //store connected status back in main
            myMainApp.setIsConnected(true);
            //display welcome message
            myMainApp.AddToControlMessageQueue("@@@Connected", 3f);
        }

        /**
         * Only the out-of-date reasons act, matched by prefix. A reason starting "Another
         * connection", or any other reason, changes nothing here, and a null info or null reason
         * is ignored.
         */
        @Override
        public void clientDisconnected(Client c, DisconnectInfo info) {
            System.out.println("CLIENT DISCONNECTED EVENT.......");
            if (info != null && info.reason != null) {
                System.out.println("CLIENT DISCONNECTED EVENT......." + info.reason);
                if (!info.reason.startsWith("Your App is Out of Date.  Please Update.") && !info.reason.startsWith("Server client mismatch")) {
                    if (info.reason.startsWith("Another connection")) {
                        //double login, do nothing
                    }
                } else {
                    //user needs to update app
                    bAppIsOutOfDate = true;
                    // The flags are set on this thread. The alert and the disconnected state are
                    // queued to the update thread.
                    myMainApp.setAppOutOfDate();
                    String sMess = "Your App Is out of date.  Please update.";
                    myMainApp.enqueue(new Callable<Void>() {
                        @Override
                        public Void call() {

                            myMainApp.setIsConnected(false);
                            myMainApp.ShowAlert("Your App is Out Of Date", "Please update and login again", "Update", "Quit", "", 999f);
                            return null;
                        }
                    });

                }
            }
        }

    }

    /**
     * Class attached to handler that listens for errors on the client
     *
     */
    private class ErrorHandler implements ErrorListener<Client> {
        /**
         * This runs on the thread that reports the error, and reconnecting blocks that thread. It
         * waits 5 seconds first, then makes up to 14 attempts with 5 seconds after each failure,
         * which comes to about 75 seconds of waiting at most. Only a ConnectorException is acted
         * on, and one whose cause reads "ICMP Port Unreachable" is ignored. The reconnect starts
         * only if the source still reports connected.
         */
        @Override
        public synchronized void handleError(Client source, Throwable t) {
            //register message received
            System.out.println("ERROR MESSAGE EVENT.......");
            //only worry about connector exceptions
            if (t instanceof ConnectorException) {
                Boolean bIgnore = false;
                String reason = "";
                //get cause
                if (t.getCause() != null) {
                    reason = t.getCause().getMessage();
                    System.out.println("Ignoring " + reason);
                    if (reason.equals("ICMP Port Unreachable")) {
                        //ignore
                        System.out.println("Ignoring " + reason);
                        bIgnore = true;
                    }
                } else {
                    //get message
                    reason = t.getMessage();
                }
                if (bIgnore == false) {
                    if (source.isConnected()) {
                        System.out.println("Error " + reason);
                        System.out.println("Was connected to lets try to re-connect " + reason);
                        //set to disconnected
                        myMainApp.setIsConnected(false);
                        System.out.println("1");
                        //set to reconnecting state
                        myMainApp.setReconnecting(true);
                        System.out.println("2");
                        //display a message indicating that it is happening
                        myMainApp.AddToControlMessageQueue("Lost Connection - Attempt to reconnect in 5 seconds...", 3f);
                        System.out.println("3");
                        //close current client
                        client.close();
                        System.out.println("4");
                        //WAIT 5 Seconds
                        SleepInMiliseconds(5000);
                        System.out.println("5");
                        //try to connect up to 14 times with 5 seconds between each attempt
                        try {
                            Integer iAttempts = 1;
                            Integer ires;
                            // Interrupting this thread ends the loop, because SleepInMiliseconds
                            // restores the interrupt flag instead of swallowing it.
                            while (iAttempts < 15 && !Thread.currentThread().isInterrupted()) {
                                //log the attempt
                                System.out.println("Connecting now.....  Attempt Number " + iAttempts);
                                //display a message indicating that connection attempt is being made
                                myMainApp.AddToControlMessageQueue("Connecting now.....  Attempt Number " + iAttempts, 2f);
                                //connect to server
                                ires = ConnectToServer();
                                //if not connected successfully, retry (with 5 second window between each attempt)
                                if (ires != 0) {
                                    //display a message indicating that connection attempt was not successful
                                    myMainApp.AddToControlMessageQueue("Connection failed.....", 2f);
                                    iAttempts++;
                                    //display a message indicating the next attempt and wait for 5 seconds
                                    myMainApp.AddToControlMessageQueue("Lost Connection - Attempt to reconnect in 5 seconds...", 3f);
                                    SleepInMiliseconds(5000);
                                } else {
                                    //display a message indicating that connection attempt was successful
                                    myMainApp.AddToControlMessageQueue("Re-connection Success.", 3f);
                                    System.out.println("Re-Connection worked!!!");
                                    //exit the loop
                                    iAttempts = 20;
                                    //we connected - so authenticate
                                    AuthenticateUser();
                                    //set internal state as connected
                                    myMainApp.setIsConnected(true);
                                    //set internal state as no longer reconnecting
                                    myMainApp.setReconnecting(false);
                                    //we are reconnected so we do not need to re-welcome user
                                    myMainApp.bWelcomed = true;
                                    //if we were in a game prior, then SendContinue
                                    if (!myMainApp.sMyGameID.equals("")) {
                                        myMainApp.SendContinueMessage(myMainApp.sMyGameID, myMainApp.sMyName, myMainApp.sMyQBID, myMainApp.sMyToken, myMainApp.sMyGameType,true);
                                    } else {
                                        myMainApp.DisplayCorrectNextStep("MainMenu");
                                    }
                                }
                            }  //end of while
                        } catch (IOException ex) {
                        }
                        //end if we were previously connected (or client was in fact connected) and hence update was required

                    }
                    //end if we treat this error as a real error (rather than just ignore it)
                }
                //end  if connector exception
            }
        }
    }


    //=========================================================================
    //  END OF STATE CHANGE HANDLER
    //=========================================================================

    /**
     * Sleeps for supplied number of miliseconds
     *
     * @param howmany number of milliseconds to sleep
     */
    private void SleepInMiliseconds(Integer howmany) {
        // howmany is unboxed, so a null value throws NullPointerException.
        System.out.println("Waiting for " + howmany + " milliseconds.");
        try {
            Thread.sleep(howmany);
        } catch (InterruptedException e) {
            //keep the interrupt, so that the reconnect loop stops
            Thread.currentThread().interrupt();
        }
        System.out.println("Off we go again.");
    }

    /**
     * SEND END GAME MESSAGE (WITH MESSAGE AND NAMES OF WINNER AND LOSER)
     */
    public void SendEndGameMessage(String GameID, String WhoLost, String WhoWon, String EndGameType, String sMessage) {
        //play a suitable sound depending on who won or lost
        if (WhoWon.equals("Derek The AI")) {
            // "Derek The AI" is the AI's player name, and the sound depends on whether it won or
            // lost. The AI sounds are queued to the update thread, while the plain game-over sound
            // plays directly on the calling thread.
            myMainApp.enqueue(new Callable<Void>() {
                @Override
                public Void call() {
                    myMainApp.PlaySound("GAMEOVER", "AI_WIN");
                    //finished
                    return null;
                }
            });
        } else {
            if (WhoLost.equals("Derek The AI")) {
                myMainApp.enqueue(new Callable<Void>() {
                    @Override
                    public Void call() {
                        myMainApp.PlaySound("YOU_WIN", "WE_WIN");
                        //finished
                        return null;
                    }
                });
            } else {
                myMainApp.PlaySound("GAMEOVER");
            }
        }
        //reset the board array
        myMainApp.resetBoardArray();
        //create end game message and send to the server with details of game end state
        EndGameMessage msg = new EndGameMessage();
        msg.GameID = GameID;
        msg.WhoWon = WhoWon;
        msg.WhoLost = WhoLost;
        msg.EndGameType = EndGameType;
        msg.GameOverMessage = sMessage;
        msg.setReliable(true);
        // The client must be connected before this is sent.
        client.send(msg);
    }

    /**
     * @param str String which should be checked for containing a valid real number
     * @return {@code true} if the supplied string contains a valid real number.
     */
    public static boolean isNumeric(String str) {
        try {
            // Anything Double.parseDouble accepts counts as numeric, such as "1e3", "NaN",
            // "Infinity", or " 2.5 " with surrounding spaces. A null argument throws
            // NullPointerException instead of returning false.
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Close the client and thus comms between this device and the server
     */
    public void closeClient() {
        //if the client is not already closed
        if ((client != null) && (client.isConnected())) {
            //close the client/connection
            client.close();
        }
    }

    /**
     * Send a message about blocking or unblocking a chat opponent to the server
     */
    public void SendBlockedMessage(String myID, String myName, String chatOpponentID, String chatOpponentName, String BlockedOrUnblocked) {
        //send message relating to blocked player to server
        BlockedInChatMessage mBlockedMessage = new BlockedInChatMessage();
        mBlockedMessage.BlockedOrUnblocked = BlockedOrUnblocked;
        mBlockedMessage.BlockerID = myID;
        mBlockedMessage.BlockerName = myName;
        mBlockedMessage.BlockeeID = chatOpponentID;
        mBlockedMessage.BlockeeName = chatOpponentName;
        // Both flags are "NO", so the message counts as a single change. A first flag of "YES"
        // would make the receiving handler clear its block list first.
        mBlockedMessage.bFirstMessage = "NO";
        mBlockedMessage.bLastMessage = "NO";
        mBlockedMessage.setReliable(true);
        client.send(mBlockedMessage);
    }


    /**
     * SEND START MESSAGE (WITH TYPE OF GAME)
     */
    public void sendStartMessage(String sGameType, String Player1Name, String Player2Name, String sPlayer1QBID, String sPlayer2QBID, String sOpponentType, String sGamePosition, String GameClockDuration) {
        //send a start message to the server providing details about the new game we are starting
        String sPlatform = "";
        //generate report date
        DateFormat df = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss");
        // The date uses the device's default time zone in the pattern day:month:year
        // hours:minutes:seconds, with colons throughout. The same date is passed twice and the
        // same clock duration three times.
        Date today = Calendar.getInstance().getTime();
        String reportDate = df.format(today);
        StartNewGameMessage msg1 = new StartNewGameMessage("", sGameType, Player1Name, Player2Name,
                sPlayer1QBID, sPlayer2QBID, "Started", "STARTED", GameClockDuration, GameClockDuration, GameClockDuration,
                reportDate, reportDate, "", "", "", "W", "", "", sOpponentType, "START", sGamePosition, "", "", "");
        msg1.setReliable(true);
        client.send(msg1);
    }

    public void SendTimerUpdate(TimerUpdateMessage msg) {
        //now, let's send to message to our friend the server
        msg.setReliable(true);
        client.send(msg);

    }

    /**
     * Send a switch player message to the server
     */
    public void switchPlayer(String sMyGameID, String sMyGameType, String sMyName, String sOpponentName, String switchMove) {
        //create a new switchplayer message
        SwitchPlayerMessage msg1 = new SwitchPlayerMessage(sMyGameID, sMyGameType, sMyName, sOpponentName, switchMove);
        //set reliability of transmission of message and send to server
        msg1.setReliable(true);
        // This is sent reliably and needs a client from ConnectToServer.
        client.send(msg1);
    }
}
//end class CommsClient
