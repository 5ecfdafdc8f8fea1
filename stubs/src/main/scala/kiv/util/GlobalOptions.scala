// Stand-in for the proof system's kiv.util.GlobalOptions (see README, "Stand-in").
package kiv.util

object GlobalOptions {
  /** The KIV_HOME environment variable, else the current folder. */
  def get_kiv_home(): String = sys.env.getOrElse("KIV_HOME", System.getProperty("user.dir"))
}
