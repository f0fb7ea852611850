/*
 * Groups the trips of one day for the sectioned list: sectionText is the day label, and childList
 * holds its trips.
 */
package historial.listado_historial

import com.intrusoft.sectionedrecyclerview.Section

class SectionHeader( var childList: List<modelo.Viaje>, var sectionText: String):
        Section<modelo.Viaje> {
    var index = 0

    override fun getChildItems(): List<modelo.Viaje> {
        return childList
    }


}
