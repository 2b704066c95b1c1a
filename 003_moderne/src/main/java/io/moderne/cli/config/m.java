package io.moderne.cli.config;

/**
 * A parser mapping under a short name: the parser type ({@code a}) and the inclusion pattern of
 * the files it parses ({@code b}).
 */
public record m(String a, String b) {
}
