/*
 * Builds temporary zip archives of Artifactory content for upload: a temp file is created first,
 * then filled either with one artifact's bytes or with the child items of a docker image. For
 * docker images, findDockerImageFilesToArchive supplies the children list passed to
 * createDockerZip. On any failure the builders delete the temp file, log a warning and throw
 * ScanException.
 */
package com.lanronex.artifactory.integration;

import com.lanronex.artifactory.integration.scan.ScanException;
import com.google.common.annotations.VisibleForTesting;

import embedded.com.synopsys.integration.log.IntLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.artifactory.fs.ItemInfo;
import org.artifactory.repo.RepoPath;
import org.artifactory.repo.RepoPathFactory;
import org.artifactory.repo.Repositories;
import org.artifactory.resource.ResourceStreamHandle;

public abstract class ZipUtil {
    private static final String AQL_ITEMS_IN_PATH = "items.find({\"repo\" : \"%s\"},{\"$and\":[{\"path\":\"%s\"}]})";

    public static File createTempZipFile(ArtifactItem artifact, IntLogger logger) throws ScanException {
        // Slashes become underscores and dots are removed, so "libs/a/b-1.0.jar" gives the prefix
        // "bdUpload_libs_a_b-10jar"; the fixed "bdUpload_" start keeps the prefix above the
        // three-character minimum createTempFile needs.
        String zipName = "bdUpload_" + artifact.getFullPath().replaceAll("/", "_")
                                                   .replaceAll("\\.", "");
        try {
            return File.createTempFile(zipName, ".zip");
        } catch (IOException e) {
            logger.warn("Failed to create zip file. Message = " + e.getMessage());
            throw new ScanException(e);
        }
    }

    public static void createArtifactZip(ArtifactItem artifact, Repositories repositories, File tempFile, IntLogger logger) throws ScanException {
        // Resources close in reverse order, so the zip stream writes its directory and finishes
        // before the file stream closes.
        try (ResourceStreamHandle content = repositories.getContent(RepoPathFactory.create(artifact.getFullPath()));
             FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            // The single entry is named after the artifact's full path, not just its file name.
            ZipEntry entry = new ZipEntry(artifact.getFullPath());
            zipOutputStream.putNextEntry(entry);
            writeContentToOutputStream(content, zipOutputStream);
        } catch (Throwable e) {
            // Any Throwable removes the partly written archive, so callers never receive a
            // truncated zip.
            tempFile.delete();
            logger.warn(String.format("Failed to create artifact data stream. ArtifactItem: %s; Message = %s", artifact, e.getMessage()));
            throw new ScanException("Failed to create artifact data stream");
        }
    }

    public static void createDockerZip(ArtifactItem artifact, List<ItemInfo> children, Repositories repositories, File tempFile, IntLogger logger) throws ScanException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            for ( ItemInfo child : children) {
                RepoPath childPath = child.getRepoPath();
                try (ResourceStreamHandle content = repositories.getContent(childPath)) {
                    // A child with relPath "x" and name "y" becomes entry "x/y".
                    ZipEntry entry = new ZipEntry(child.getRelPath() + "/" + child.getName());
                    zipOutputStream.putNextEntry(entry);
                    writeContentToOutputStream(content, zipOutputStream);
                    // Each entry is closed before the next child's entry is opened.
                    zipOutputStream.closeEntry();
                }
            }
        } catch (Throwable e) {
            tempFile.delete();
            logger.warn(String.format("Failed to create docker artifact data stream. ArtifactItem: %s; Message = %s", artifact, e.getMessage()));
            throw new ScanException("Failed to create docker artifact data stream");
        }

    }

    public static List<ItemInfo> findDockerImageFilesToArchive(ArtifactItem image, Repositories repositories, IntLogger logger) {
        if (!image.isDockerImage()) {
            logger.warn(String.format("Attempting to find files on a non-docker image. ArtifactImage: %s", image));
            // An empty list means createDockerZip would write a zip with no entries.
            return Collections.emptyList();
        }
        return repositories.getChildren(RepoPathFactory.create(image.getFullPath()));
    }

    @VisibleForTesting
    private static void writeContentToOutputStream(ResourceStreamHandle content, ZipOutputStream zipOutputStream) throws IOException {
        // Allocates 5,242,880 bytes on each call.
        int bufferSize = 5 * 1024 * 1024;
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        // readNBytes blocks until the buffer is full or the stream ends, returning 0 at end of
        // stream, which stops the loop.
        while ((bytesRead = content.getInputStream().readNBytes(buffer, 0, bufferSize)) > 0) {
            zipOutputStream.write(buffer, 0, bytesRead);
        }
    }
}
