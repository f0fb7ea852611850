/*
 * Turns typed text into place suggestions, and a tapped suggestion into a full place. A caller
 * runs getFilter().filter(text). performFiltering then asks the Places client for predictions on
 * the filter thread, and publishResults swaps the list and redraws every row on the main thread.
 * Tapping a row fetches that prediction's place and passes it to the listener set with
 * setClickListener. If no listener is set, the result is dropped.
 */
package origen_destino

import android.content.Context
import android.graphics.Typeface
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient

import mx.valrofen.appzounyrider.R

/**
 * Lists the places that match the typed text. Each row shows the place's name and address; a tap
 * fetches the whole place and hands it to the click listener.
 */
class PlacesAutoCompleteAdapter(context: Context) :
    RecyclerView.Adapter<PlacesAutoCompleteAdapter.PredictionHolder>(), Filterable {

    /**
     * Called only when the fetch succeeds; a failed fetch is just logged, so the listener hears
     * nothing.
     */
    interface ClickListener {
        fun click(place: Place?)
    }

    /**
     * Built once from the constructor's context and used for both the prediction queries and the
     * place fetches.
     */
    private val placesClient: PlacesClient = Places.createClient(context)
    /**
     * A single token serves every query and fetch of this adapter, so they all count as one
     * autocomplete session.
     */
    private val sessionToken = AutocompleteSessionToken.newInstance()
    /**
     * Shared span that getPrimaryText applies to the parts of the name matching the query.
     */
    private val styleBold = StyleSpan(Typeface.BOLD)
    /**
     * Replaced as a whole in publishResults. It starts empty, so getItemCount is 0 before the
     * first query.
     */
    private var predictions: List<AutocompletePrediction> = ArrayList()
    private var listener: ClickListener? = null

    // One filter, so every query runs on the same filter thread and only the last one is published.
    private val placesFilter = object : Filter() {
        // Runs on the filter thread, so the lookup can be waited for here.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null constraint leaves values null, which publishResults turns into an empty list,
            // clearing the rows.
            if (constraint != null) {
                val found = buscarPredicciones(constraint.toString())
                results.values = found
                results.count = found.size
            }
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Anything that is not a List, or null results, gives an empty list rather than
            // keeping the previous one.
            predictions = (results?.values as? List<AutocompletePrediction>) ?: ArrayList()
            notifyDataSetChanged()
        }
    }

    fun setClickListener(clickListener: ClickListener) {
        listener = clickListener
    }

    override fun getFilter(): Filter = placesFilter

    private fun buscarPredicciones(texto: String): List<AutocompletePrediction> {
        val request = FindAutocompletePredictionsRequest.builder()
            .setSessionToken(sessionToken)
            .setQuery(texto)
            .build()
        val task = placesClient.findAutocompletePredictions(request)
        // A task already complete is read at once (Robolectric filters on the main thread, where
        // Tasks.await refuses to run); otherwise the filter thread waits for it.
        if (!task.isComplete) Tasks.await(task)
        // When the lookup failed, Tasks.await or task.result throws instead of returning a list.
        return task.result.autocompletePredictions
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PredictionHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.place_recycler_item_layout, parent, false)
        return PredictionHolder(view)
    }

    override fun onBindViewHolder(holder: PredictionHolder, position: Int) {
        val prediction = predictions[position]
        // The primary text is the name with the matched parts in bold; the secondary text is shown
        // without styling.
        holder.primario.text = prediction.getPrimaryText(styleBold)
        holder.secundario.text = prediction.getSecondaryText(null)
    }

    override fun getItemCount(): Int = predictions.size

    /**
     * Declared inner so the holder can read the adapter's predictions, placesClient and listener.
     */
    inner class PredictionHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val primario: TextView = itemView.findViewById(R.id.place_primary_text)
        val secundario: TextView = itemView.findViewById(R.id.place_secondary_text)

        init {
            itemView.findViewById<View>(R.id.place_item_view).setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition is NO_POSITION while the row is being removed or rebound, so
            // such a tap is ignored.
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return
            // Only these four fields are requested, so the Place handed on carries just id, name,
            // address and coordinates.
            val campos = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG)
            val request = FetchPlaceRequest.newInstance(predictions[position].placeId, campos)
            placesClient.fetchPlace(request)
                .addOnSuccessListener { response -> listener?.click(response.place) }
                .addOnFailureListener { e -> Log.e("PlacesAutoComplete", "fetchPlace failed", e) }
        }
    }
}
