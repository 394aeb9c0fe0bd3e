/*
 * Fetches the latest Dragonfly release tag from the GitHub releases API and the five most recently
 * updated tags of a Docker Hub repository, then prints the release version only when none of those
 * tags equals it. main runs the two lookups in order and stops without printing if either gives
 * nothing. Each lookup sends a request built once in the constructor through the shared
 * HttpClient, parses the body with Gson and turns a null body or null fields into an empty result.
 */
package top.ixtevia.dragonflydb;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class MainApplication {
    private final HttpClient client;

    private final HttpRequest requestOfficial;

    private final HttpRequest requestSelf;

    public MainApplication() {
        this.client = HttpClient.newHttpClient();
        // The hosts come from the github.api and docker.hub properties, so a run can reach a local stand-in.
        this.requestOfficial = HttpRequest.newBuilder().uri(URI.create(System.getProperty("github.api", "https://api.github.com") + "/repos/dragonflydb/dragonfly/releases/latest"))
                .header("Cache-Control", "no-cache, no-store").build();
        // With page_size=5 and ordering=last_updated, only the five newest tags are compared, so a
        // matching tag older than those is not seen.
        this.requestSelf = HttpRequest.newBuilder().uri(URI.create(System.getProperty("docker.hub", "https://hub.docker.com") + "/v2/repositories/example-user/dragonflydb/tags?page_size=5&page=1&ordering=last_updated"))
                .header("Cache-Control", "no-cache, no-store").build();
    }

    public static void main(String[] args) {
        var application = new MainApplication();
        var officialVersion = "";
        try {
            officialVersion = application.takeOfficialLatestVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string means either a caught exception or a missing or blank tag_name, and in
        // both cases no Docker Hub request is made.
        if ("".equals(officialVersion)) {
            return;
        }

        List<String> selfVersions = new ArrayList<>();
        try {
            selfVersions = application.takeSelfLatest5Versions();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty list comes from an error or from every tag being filtered out, and either way
        // the run ends without output.
        if (selfVersions.isEmpty()) {
            return;
        }


        // Matching is exact: release tag v1.2.3 becomes 1.2.3, and only a Docker tag named exactly
        // 1.2.3 suppresses the print.
        if (selfVersions.contains(officialVersion)) {
            return;
        }

        System.out.println(officialVersion);
    }

    /**
     * The first character of tag_name is dropped, so "v1.2.3" yields "1.2.3". A body that is not a
     * JSON object makes getAsJsonObject throw, which main catches.
     */
    private String takeOfficialLatestVersion() throws IOException, InterruptedException {
        var response = this.client.send(this.requestOfficial, HttpResponse.BodyHandlers.ofString());
        var body = null == response ? null : response.body();

        return Optional.ofNullable(body).map(JsonParser::parseString).filter(json -> !json.isJsonNull()).map(JsonElement::getAsJsonObject)
                .map(json -> json.get("tag_name")).filter(json -> !json.isJsonNull()).map(JsonElement::getAsString).filter(content -> !"".equals(content))
                .map(content -> content.substring(1)).orElse("");
    }

    /**
     * Tag names are taken from results, dropping "latest" and names ending in amd64 or arm64, so
     * per-architecture tags such as 1.2.3-amd64 never count as matches and fewer than five may
     * remain.
     */
    private List<String> takeSelfLatest5Versions() throws IOException, InterruptedException {
        var response = this.client.send(this.requestSelf, HttpResponse.BodyHandlers.ofString());
        var body = null == response ? null : response.body();

        return Optional.ofNullable(body).map(JsonParser::parseString).filter(json -> !json.isJsonNull()).map(JsonElement::getAsJsonObject)
                .map(json -> json.get("results")).filter(json -> !json.isJsonNull()).map(JsonElement::getAsJsonArray)
                .map(JsonArray::asList).orElse(new ArrayList<>()).stream().filter(json -> !json.isJsonNull()).map(JsonElement::getAsJsonObject)
                .map(json -> json.get("name")).filter(json -> !json.isJsonNull()).map(JsonElement::getAsString)
                .filter(content -> !"latest".equals(content)).filter(content -> !content.endsWith("amd64"))
                .filter(content -> !content.endsWith("arm64")).collect(Collectors.toList());
    }
}
