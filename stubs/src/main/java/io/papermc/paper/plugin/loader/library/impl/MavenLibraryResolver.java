// Stand-in for Paper's io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver: resolves
// the added dependencies with their transitive runtime dependencies through the real Maven
// resolver, offline, from the local Maven repository (~/.m2/repository, or -Dmaven.repo.local),
// and hands each resolved jar to the LibraryStore. The repositories are kept in the request but
// never contacted.
package io.papermc.paper.plugin.loader.library.impl;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import io.papermc.paper.plugin.loader.library.LibraryLoadingException;
import io.papermc.paper.plugin.loader.library.LibraryStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.supplier.SessionBuilderSupplier;

public class MavenLibraryResolver implements ClassPathLibrary {
    public static final String MAVEN_CENTRAL_DEFAULT_MIRROR = "https://maven-central.storage-download.googleapis.com/maven2";

    private final List<Dependency> dependencies = new ArrayList<>();
    private final List<RemoteRepository> repositories = new ArrayList<>();

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }

    public void addRepository(RemoteRepository remoteRepository) {
        repositories.add(remoteRepository);
    }

    @Override
    public void register(LibraryStore store) throws LibraryLoadingException {
        RepositorySystem system = new RepositorySystemSupplier().get();
        // The "simple" layout accepts any artifact present in the folder, whichever repository it came from.
        try (RepositorySystemSession.CloseableSession session = new SessionBuilderSupplier(system).get()
                .withLocalRepositories(new LocalRepository(localRepository(), "simple"))
                .setSystemProperties(System.getProperties())
                .setOffline(true)
                .build()) {
            CollectRequest request = new CollectRequest((Dependency) null, dependencies, repositories);
            for (ArtifactResult result : system.resolveDependencies(session, new DependencyRequest(request, null))
                    .getArtifactResults()) {
                store.addLibrary(result.getArtifact().getPath());
            }
        } catch (DependencyResolutionException error) {
            // Paper would download an artifact missing from the local repository; here that
            // missing artifact fails the whole resolution and ends in this exception.
            throw new LibraryLoadingException("Error resolving libraries " + dependencies + " from " + localRepository(), error);
        } finally {
            system.shutdown();
        }
    }

    /**
     * Paper keeps the jars it resolves in the server's own libraries folder, not in the Maven
     * local repository chosen here.
     */
    private static Path localRepository() {
        String configured = System.getProperty("maven.repo.local");
        return configured != null && !configured.isBlank()
            ? Path.of(configured) : Path.of(System.getProperty("user.home"), ".m2", "repository");
    }
}
