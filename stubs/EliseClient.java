// Stand-in for the Elise game client (class EliseClient in client.jar), not the real game: it
// prints what the launcher started it with, then runs until it is closed, as the game does.

public class EliseClient {

    public static void main(String[] args) throws InterruptedException {
        System.out.println("Elise client stand-in started");
        System.out.println("max heap: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
        System.out.println("server: " + System.getProperty("elise.server.host") + ":"
                + System.getProperty("elise.server.port"));
        System.out.println("cache path: " + System.getProperty("elise.cachePath", "none given"));
        System.out.println("safe mode: " + Boolean.getBoolean("elise.safemode"));
        Thread.sleep(Long.MAX_VALUE);
    }
}
