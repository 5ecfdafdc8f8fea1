// Stand-in for the proof system's kivbasic.printer package (see README, "Stand-in").
package kivbasic

package object printer {
  val ZeroLocation: printer.Location = printer.Location(0, 0, 0, 0)
}
