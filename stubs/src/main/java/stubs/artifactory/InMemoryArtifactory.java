// Stands in for a running Artifactory's Repositories and Searches services: repositories are the top-level folders
// under a root, properties live in memory, and AQL is evaluated over the files.
package stubs.artifactory;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.SetMultimap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.artifactory.fs.ItemInfo;
import org.artifactory.repo.RepoPath;
import org.artifactory.repo.RepoPathFactory;
import org.artifactory.repo.Repositories;
import org.artifactory.repo.RepositoryConfiguration;
import org.artifactory.resource.ResourceStreamHandle;
import org.artifactory.search.Searches;
import org.artifactory.search.aql.AqlResultHandler;

public class InMemoryArtifactory implements Repositories, Searches {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter UPDATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);
    // The query around its criteria, once whitespace is removed.
    private static final Pattern AQL = Pattern.compile("items\\.find\\(\\)(\\.include\\(\"property\"\\))?(\\.sort\\(\\{\"\\$desc\":\\[\"updated\"\\]\\}\\))?(\\.limit\\((\\d+)\\))?");

    private final Path root;
    private final Map<String, Conf> configs = new HashMap<>();
    // resolved repo folder + "/" + path in the repo -> properties
    private final Map<String, Map<String, String>> props = new ConcurrentHashMap<>();

    public InMemoryArtifactory(Path root) {
        this.root = root;
        Path file = root.resolve("repositories.properties");
        if (Files.exists(file)) {
            Properties p = new Properties();
            io(() -> {
                p.load(new StringReader(Files.readString(file)));
                return p;
            });
            p.forEach((k, v) -> {
                String[] t = v.toString().split(",");
                configs.put(k.toString().trim(), new Conf(t[0].trim(), t.length > 1 && t[1].trim().equals("docker")));
            });
        }
    }

    @Override
    public String getProperty(RepoPath repoPath, String key) {
        return props.getOrDefault(key(repoPath), Map.of()).get(key);
    }

    @Override
    public void setProperty(RepoPath repoPath, String key, String value) {
        // Properties are kept only in this in-memory map and are lost with the object, unlike
        // Artifactory, which stores them persistently; here a property set on a path with no file
        // behind it is not kept.
        if (Files.exists(file(repoPath))) {
            props.computeIfAbsent(key(repoPath), k -> new ConcurrentSkipListMap<>()).put(key, value);
        }
    }

    @Override
    public void deleteProperty(RepoPath repoPath, String key) {
        props.getOrDefault(key(repoPath), new HashMap<>()).remove(key);
    }

    @Override
    public RepositoryConfiguration getRepositoryConfiguration(String repoKey) {
        Conf c = configs.get(repoKey);
        if (c == null && repoKey.endsWith("-cache")) {
            c = configs.get(repoKey.substring(0, repoKey.length() - 6));
            c = c != null && c.getType().equals("remote") ? c : null;
        }
        return c == null && Files.isDirectory(root.resolve(repoKey)) ? new Conf("local", false) : c;
    }

    @Override
    public ResourceStreamHandle getContent(RepoPath repoPath) {
        return new Handle(io(() -> new FileInputStream(file(repoPath).toFile())));
    }

    @Override
    public List<ItemInfo> getChildren(RepoPath repoPath) {
        Path dir = file(repoPath);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        String parent = repoPath.getPath();
        return sorted(() -> Files.list(dir)).stream().<ItemInfo>map(c -> {
            String name = c.getFileName().toString();
            RepoPath child = RepoPathFactory.create(repoPath.getRepoKey(), parent.isEmpty() ? name : parent + "/" + name, Files.isDirectory(c));
            return new Info(child, parent, name);
        }).toList();
    }

    @Override
    public List<RepoPath> itemsByProperties(SetMultimap<String, String> properties, String... repoKeys) {
        List<RepoPath> out = new ArrayList<>();
        for (String repoKey : repoKeys) {
            Path base = root.resolve(folder(repoKey));
            if (!Files.isDirectory(base)) {
                continue;
            }
            for (Path f : sorted(() -> Files.walk(base))) {
                String path = base.relativize(f).toString();
                Map<String, String> p = props.getOrDefault(folder(repoKey) + "/" + path, Map.of());
                if (properties.keySet().stream().allMatch(k -> p.containsKey(k)
                        && (properties.get(k).contains(p.get(k)) || properties.get(k).contains(null)))) {
                    out.add(RepoPathFactory.create(repoKey, path, Files.isDirectory(f)));
                }
            }
        }
        return out;
    }

    @Override
    public void aql(String query, AqlResultHandler handler) {
        // Only items.find() with one criteria object, optionally followed by include("property"),
        // a descending sort on updated and a limit, is accepted here; Artifactory's AQL also takes
        // other domains, includes and sorts, which this stub rejects with
        // IllegalArgumentException.
        int start = Math.max(0, query.indexOf('{'));
        JsonNode criteria;
        Matcher tail;
        try (JsonParser p = JSON.createParser(query.substring(start))) {
            criteria = JSON.readTree(p);
            int end = start + (int) p.currentLocation().getCharOffset();
            tail = AQL.matcher((query.substring(0, start) + query.substring(end)).replaceAll("\\s", ""));
        } catch (IOException e) {
            throw new IllegalArgumentException("Unsupported AQL: " + query, e);
        }
        if (!tail.matches()) {
            throw new IllegalArgumentException("Unsupported AQL: " + query);
        }
        Stream<Item> items = files().stream().filter(i -> holds(criteria, i));
        if (tail.group(2) != null) {
            items = items.sorted(Comparator.comparing(Item::updated).reversed());
        }
        if (tail.group(3) != null) {
            items = items.limit(Long.parseLong(tail.group(4)));
        }
        boolean withProperties = tail.group(1) != null;
        List<Map<String, Object>> rows = items.map(i -> row(i, withProperties)).toList();
        handler.handle(rows::iterator);
    }

    private static Map<String, Object> row(Item i, boolean withProperties) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("repo", i.repo());
        row.put("path", i.path());
        row.put("name", i.name());
        row.put("size", i.size());
        row.put("updated", i.updated());
        if (withProperties) {
            row.put("properties", i.props().entrySet().stream().map(e -> Map.of("key", e.getKey(), "value", e.getValue())).toList());
        }
        return row;
    }

    // An object holds when all of its keys hold.
    private static boolean holds(JsonNode criteria, Item item) {
        return criteria.properties().stream().allMatch(e -> switch (e.getKey()) {
            case "$and" -> StreamSupport.stream(e.getValue().spliterator(), false).allMatch(c -> holds(c, item));
            case "$or" -> StreamSupport.stream(e.getValue().spliterator(), false).anyMatch(c -> holds(c, item));
            default -> test(e.getKey(), e.getValue(), item);
        });
    }

    private static boolean test(String key, JsonNode condition, Item item) {
        String actual = key.startsWith("@") ? item.props().get(key.substring(1)) : switch (key) {
            case "repo" -> item.repo();
            case "path" -> item.path();
            case "name" -> item.name();
            case "updated" -> item.updated();
            // Item fields such as size or created, which Artifactory's AQL accepts in criteria,
            // throw here.
            default -> throw new IllegalArgumentException("Unsupported AQL field: " + key);
        };
        String op = condition.isObject() ? condition.properties().iterator().next().getKey() : "$eq";
        String value = (condition.isObject() ? condition.get(op) : condition).asText();
        if (actual == null) {
            return op.equals("$nmatch");
        }
        return switch (op) {
            case "$eq" -> actual.equals(value);
            case "$match" -> wildcard(value).matcher(actual).matches();
            case "$nmatch" -> !wildcard(value).matcher(actual).matches();
            case "$gt" -> compare(actual, value) > 0;
            case "$lt" -> compare(actual, value) < 0;
            case "$lte" -> compare(actual, value) <= 0;
            // $ne and $gte, both AQL comparison operators in Artifactory, are not handled in this
            // stub and throw.
            default -> throw new IllegalArgumentException("Unsupported AQL operator: " + op);
        };
    }

    private static Pattern wildcard(String pattern) {
        return Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"), Pattern.DOTALL);
    }

    // As instants when both are dates, else as numbers when both are numbers, else as strings.
    private static int compare(String a, String b) {
        try {
            return OffsetDateTime.parse(a).toInstant().compareTo(OffsetDateTime.parse(b).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return new BigDecimal(a).compareTo(new BigDecimal(b));
            } catch (NumberFormatException n) {
                return a.compareTo(b);
            }
        }
    }

    private List<Item> files() {
        List<Item> out = new ArrayList<>();
        for (Path f : sorted(() -> Files.walk(root))) {
            Path rel = root.relativize(f);
            if (rel.getNameCount() < 2 || !Files.isRegularFile(f)) {
                continue;
            }
            String repo = rel.getName(0).toString();
            String path = rel.getNameCount() == 2 ? "." : rel.subpath(1, rel.getNameCount() - 1).toString();
            String name = f.getFileName().toString();
            String updated = UPDATED.format(io(() -> Files.getLastModifiedTime(f)).toInstant());
            out.add(new Item(repo, path, name, io(() -> Files.size(f)), updated,
                    props.getOrDefault(repo + "/" + rel.subpath(1, rel.getNameCount()), Map.of())));
        }
        return out;
    }

    private static List<Path> sorted(Io<Stream<Path>> paths) {
        try (Stream<Path> s = io(paths)) {
            return s.sorted().toList();
        }
    }

    private interface Io<T> {
        T get() throws IOException;
    }

    private static <T> T io(Io<T> action) {
        try {
            return action.get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // A remote repository is served from its "-cache" folder.
    private String folder(String repoKey) {
        Conf c = configs.get(repoKey);
        return c != null && c.getType().equals("remote") ? repoKey + "-cache" : repoKey;
    }

    private String key(RepoPath repoPath) {
        return folder(repoPath.getRepoKey()) + "/" + repoPath.getPath();
    }

    private Path file(RepoPath repoPath) {
        return root.resolve(folder(repoPath.getRepoKey())).resolve(repoPath.getPath());
    }

    private record Item(String repo, String path, String name, long size, String updated, Map<String, String> props) {
    }

    private record Conf(String getType, boolean isEnableDockerSupport) implements RepositoryConfiguration {
    }

    private record Info(RepoPath getRepoPath, String getRelPath, String getName) implements ItemInfo {
    }

    private record Handle(InputStream getInputStream) implements ResourceStreamHandle {
        @Override
        public void close() throws IOException {
            getInputStream.close();
        }
    }
}
