/*
 * Shows countries in a RecyclerView, narrows them through a Filter, and reports a tapped country
 * to a listener. The Filter builds a matching list, and publishResults swaps it into
 * countryListFiltered and refreshes the rows. Binding and click handling both index into that same
 * list, so a row position always refers to the subset currently shown.
 */
package registro

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import mx.valrofen.appzounyrider.R

/**
 * Lists countries and filters them by a text query; countryList keeps every country, while the
 * rows shown come from countryListFiltered.
 */
class AdapterBusqueda(
    private val countryList: List<Country>,
    val listener: CountryAdapterListener
) :
    RecyclerView.Adapter<AdapterBusqueda.MyViewHolder>(), Filterable {

    private var context: Context? = null


    /**
     * Holds the rows currently shown. It starts as the full list in init, and publishResults
     * replaces it as a whole rather than editing it in place.
     */
    var countryListFiltered: List<Country>

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var lblNombre: TextView
        var lblCode: TextView
        var imgFlag: ImageView

        init {
            lblNombre = itemView.findViewById(R.id.lblNombre)
            lblCode = itemView.findViewById(R.id.lblCode)
            imgFlag = itemView.findViewById(R.id.imgFlag)

            // The position is read when the row is tapped, so after a filter it resolves against
            // the new filtered list.
            view.setOnClickListener {
                listener.onCountrySelected(countryListFiltered[adapterPosition])
            }

        }
    }

    init {
        this.countryListFiltered = countryList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_country, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val country = countryListFiltered[position]
        holder.lblNombre.text = country.dialCode
        holder.lblCode.text = country.dialCode
        // The name label ends up as the name with the code in parentheses; for example, name
        // "Mexico" and code "MX" give "Mexico (MX)".
        holder.lblNombre.text = country.name + " (" + country.code + ")"
        // Picasso loads flag as an image resource id, which is the Int that Country stores.
        Picasso.get().load(country.flag).into(holder.imgFlag)
    }

    override fun getItemCount(): Int {

        return countryListFiltered.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            // Matches countries whose name or code contains the query, ignoring case
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                // An empty query brings back the full list. This runs off the main thread, so only
                // publishResults hands the list to the adapter.
                val resultado = if (charString.length == 0) {
                    countryList
                } else {
                    val filteredList: MutableList<Country> = ArrayList()
                    for (row in countryList) {

                        // Both sides are lowercased, so the query "me" matches the name "Mexico"
                        // or the code "ME". A country that matches on both is still added only
                        // once.
                        if (row.name.toLowerCase()
                                .contains(charString.toLowerCase()) || row.code.toLowerCase()
                                .contains(charString.toLowerCase())
                        ) {
                            filteredList.add(row)
                        }
                    }
                    filteredList
                }
                val filterResults: Filter.FilterResults = Filter.FilterResults()
                filterResults.values = resultado
                return filterResults
            }

            override fun publishResults(
                charSequence: CharSequence,
                filterResults: Filter.FilterResults
            ) {
                countryListFiltered =
                    filterResults.values as ArrayList<Country>
                // Every row is rebound because the whole list may have changed.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The owner implements this to receive the country whose row was tapped.
     */
    interface CountryAdapterListener {
        fun onCountrySelected(country: Country?)
    }

}
