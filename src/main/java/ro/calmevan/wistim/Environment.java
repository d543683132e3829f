/*
 * Server environments, each with a base URL, cycled in declaration order.
 */
package ro.calmevan.wistim;

public enum Environment {
    Production("https://app-server.example/"),
    Staging("https://test-server.example/");

    public final String url;

    private Environment(String url) {
        this.url = url;
    }
}
