/*
 * Drives one full plug-in cycle from the command line. The first argument's properties configure
 * the module. The second argument's folder backs an in-memory Artifactory that serves as both
 * Repositories and Searches. After the three jobs run in order, every item below the repository
 * folders is checked for each plug-in property, and one path, property and value line is printed
 * per property found.
 */
package com.lanronex.artifactory.example;

import com.lanronex.artifactory.integration.LanroNexArtifactoryProperty;
import com.lanronex.artifactory.integration.modules.scaaas.ScanAsAServiceModule;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.artifactory.repo.RepoPath;
import org.artifactory.repo.RepoPathFactory;
import stubs.artifactory.InMemoryArtifactory;

/**
 * Plays Artifactory's part for the plug-in: loads its properties, hands it an in-memory Artifactory over a folder and
 * runs each of its jobs once, as the job scheduler would; then prints the properties the plug-in wrote.
 */
public class ArtifactoryHost {

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required; anything else prints the usage and exits with status
        // 2 before any file is read.
        if (args.length != 2) {
            System.err.println("Usage: java -jar example.jar <plug-in properties file> <repositories folder>");
            System.exit(2);
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            properties.load(reader);
        }
        Path repositoriesFolder = Path.of(args[1]);
        InMemoryArtifactory artifactory = new InMemoryArtifactory(repositoriesFolder);
        // The same in-memory Artifactory is passed twice, so the searcher sees the properties the
        // jobs write.
        ScanAsAServiceModule module = ScanAsAServiceModule.fromProperties(properties, artifactory, artifactory);

        module.submitScans().forEach(System.out::println);
        module.updateResults();
        // This job runs last because it only returns once the server ends its update stream; the
        // property listing below comes after it.
        module.listenForUpdates();

        List<Path> items;
        try (Stream<Path> paths = Files.walk(repositoriesFolder)) {
            // A relativized path with one name is either the folder itself (the empty path) or a
            // repository folder, so only items inside repositories remain; for example
            // "libs/a/b.jar" has three names and is kept. Sorting keeps the output order stable.
            items = paths.filter(path -> repositoriesFolder.relativize(path).getNameCount() > 1).sorted().toList();
        }
        for (Path item : items) {
            // Backslash separators are turned into slashes so the string can be used as a
            // repository path on Windows too.
            String fullPath = repositoriesFolder.relativize(item).toString().replace('\\', '/');
            // Folders are looked up with a trailing slash and files without one.
            RepoPath repoPath = RepoPathFactory.create(Files.isDirectory(item) ? fullPath + "/" : fullPath);
            for (LanroNexArtifactoryProperty property : LanroNexArtifactoryProperty.values()) {
                String value = artifactory.getProperty(repoPath, property.getPropertyName());
                if (value != null) {
                    System.out.println(fullPath + "  " + property.getPropertyName() + "=" + value);
                }
            }
        }
    }
}
