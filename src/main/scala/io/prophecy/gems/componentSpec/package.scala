/*
 * Models instruction-execution failures as GemInstructionException values, with one variant that
 * also carries Diagnostics, and returns them through an Either alias.
 */
package io.prophecy.gems

import io.prophecy.gems.diagnostics.Diagnostics

package object componentSpec {
  type InstructionExecErrorOr[T] = Either[GemInstructionException, T]

  trait InstructionWrapper

  case class InstructionExecDiagnosticsException(id: String, message: String, cause: Throwable, diagnostics: Diagnostics)
      extends GemInstructionException

  case class InstructionExecException(id: String, message: String, cause: Throwable) extends GemInstructionException

  /**
   * This is not a Throwable itself, so the underlying exception travels in cause.
   */
  trait GemInstructionException {
    def id: String
    def message: String
    def cause: Throwable
  }
}
