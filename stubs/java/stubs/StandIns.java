// Starts every stand-in the client needs on this machine (see README): the game server and the HTTP
// stand-ins for the outside services. None of them is part of the product.
package stubs;

public class StandIns {

    public static void main(String[] args) throws Exception {
        GameServer.start(Integer.getInteger("port", 9743), Integer.getInteger("udpPort", 9744));
        FirebaseStub.start(Integer.getInteger("firebase.port", 9780));
        KindroidStub.start(Integer.getInteger("kindroid.port", 9781));
        SpeechStub.start(Integer.getInteger("speech.port", 9782));
        System.out.println("[StandIns] game server on 9743/9744, Firebase on 9780, Kindroid on 9781, speech on 9782");
        Thread.currentThread().join();
    }
}
