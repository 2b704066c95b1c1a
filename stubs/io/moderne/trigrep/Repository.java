/*
 * Stand-in for the trigrep library: the repository an index belongs to.
 */
package io.moderne.trigrep;

public final class Repository {
    private final String name;

    private Repository(String name) {
        this.name = name;
    }

    public static Repository of(String name) {
        return new Repository(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Repository(" + name + ")";
    }
}
