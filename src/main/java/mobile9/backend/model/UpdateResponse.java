package mobile9.backend.model;

/**
 * An update: the package's address, its version (which names the downloaded file), and
 * force_migrate when the installed app must be replaced.
 */
public class UpdateResponse {
    public String url;
    public String version;
    public String force_migrate;
}
