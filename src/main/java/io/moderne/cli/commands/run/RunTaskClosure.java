/*
 * Tree visitor that groups the messages of CommitMessage markers by recipe name into a
 * caller-supplied map, which it mutates while visiting.
 */
package io.moderne.cli.commands.run;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.marker.CommitMessage;
import org.openrewrite.marker.Marker;

class RunTaskClosure extends TreeVisitor<Tree, Integer> {
  @java.lang.SuppressWarnings("all")
  private Map messagesByRecipe;

  @java.lang.SuppressWarnings("all")
  RunTaskClosure(final RunTask owner, final Map messagesByRecipe) {
    this.messagesByRecipe = messagesByRecipe;
  }

  @Override
  public <M extends Marker> M visitMarker(final Marker marker, final Integer integer) {
    if (marker instanceof CommitMessage) {
      final CommitMessage commit = (CommitMessage)marker;
      // A recipe's first message creates its list; later ones append in visit order, duplicates
      // kept.
      List<String> messages = (List<String>) this.messagesByRecipe.computeIfAbsent(commit.getRecipeName(), it -> new ArrayList<String>());
      messages.add(commit.getMessage());
    }
    // Delegating keeps the default marker visiting.
    return super.visitMarker(marker, integer);
  }
}
