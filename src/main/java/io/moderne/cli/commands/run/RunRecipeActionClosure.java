/*
 * Type token keeping List<FileChange> as a runtime generic type for Jackson deserialization.
 */
package io.moderne.cli.commands.run;

import com.fasterxml.jackson.core.type.TypeReference;

import io.moderne.cli.ui.diff.FileChange;

import java.util.List;

class RunRecipeActionClosure extends TypeReference<List<FileChange>> {
  @java.lang.SuppressWarnings("all")
  RunRecipeActionClosure(final RunRecipeAction owner) {
  }
}
