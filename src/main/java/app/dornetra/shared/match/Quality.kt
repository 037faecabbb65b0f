/*
 * Ranks stream qualities, placing Unknown above SD but below HD.
 */
package app.dornetra.shared.match

enum class Quality(val rank: Int) { SD(0), Unknown(1), HD(2), FHD(3), UHD(4) }
