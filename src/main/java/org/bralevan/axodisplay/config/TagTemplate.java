/*
 * Immutable tag definition: name, priority, permission, and edition-specific display text.
 */
package org.bralevan.axodisplay.config;

public record TagTemplate(String name, int priority, String permission, String javaDisplay, String bedrockDisplay) {}
