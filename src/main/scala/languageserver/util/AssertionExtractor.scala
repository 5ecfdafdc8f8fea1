package languageserver.util

import kiv.parser.{PreAssertion, PreTheorem}

object AssertionExtractor {
  /**
   * The assertions of every annotation in the theorem's expressions.
   */
  def getAllAssertionsFromTheorem(theorem: PreTheorem): List[PreAssertion] =
    theorem.getAllPreExprs.flatMap(_.getAllPreAnnotations).flatMap(_.assertions.assertionlist)
}
