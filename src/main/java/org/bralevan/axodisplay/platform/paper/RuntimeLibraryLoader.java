/*
 * Reads a comma-separated list of Maven coordinates from the bundled runtime-libraries.properties
 * resource and registers each one with Paper's Maven resolver, so the libraries are on the plugin
 * classpath before the plugin itself loads. A missing resource, an unreadable resource or a blank
 * "libraries" key stops loading with an unchecked exception.
 */
package org.bralevan.axodisplay.platform.paper;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

public final class RuntimeLibraryLoader implements PluginLoader {
	@Override
	public void classloader(PluginClasspathBuilder classpathBuilder) {
		Properties libraries = new Properties();
		try (InputStream input = getClass().getResourceAsStream("/runtime-libraries.properties")) {
			if (input == null) {
				throw new IOException("Missing runtime-libraries.properties");
			}
			libraries.load(input);
		} catch (IOException exception) {
			throw new UncheckedIOException("Cannot read the runtime library versions", exception);
		}

		MavenLibraryResolver resolver = new MavenLibraryResolver();
		String coordinates = libraries.getProperty("libraries");
		if (coordinates == null || coordinates.isBlank()) {
			throw new IllegalStateException("No runtime libraries were configured");
		}
		// Each entry is trimmed, so "a:b:1.0, c:d:2.0" yields two artifacts with no stray space in
		// the second.
		for (String coordinate : coordinates.split(",")) {
			resolver.addDependency(new Dependency(new DefaultArtifact(coordinate.trim()), null));
		}
		// Every listed artifact is resolved from Maven Central through Paper's default mirror
		// constant.
		resolver.addRepository(new RemoteRepository.Builder("central", "default",
			MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR).build());
		classpathBuilder.addLibrary(resolver);
	}
}
