/*
 * Lets the user pick an address inside a sliding panel that holds a Google map, a search field
 * with a result list, and done and cancel buttons. An address can come from three places: a search
 * result the user taps, handled by onAddressSelected; a tap on the map, which is looked up through
 * the REST interface in getAddressFromPoint; or the address passed to show. Each path moves a
 * single marker, centres the camera and stores selectedAddress. The done button hands
 * selectedAddress to the listener given to show, and cancel hands null. The view must be hosted by
 * an AppCompatActivity, show must run before any search or map tap, and the map must be ready
 * before an address is set.
 */
package com.velbevex.mapsearchview.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.velbevex.mapsearchview.R
import com.velbevex.mapsearchview.adapter.SearchAddressAdapter
import com.velbevex.mapsearchview.rest.Address
import com.velbevex.mapsearchview.rest.AddressSearcher
import com.velbevex.mapsearchview.rest.ApiInterface
import com.velbevex.mapsearchview.rest.GetAddressFromPointResponse
import com.velbevex.mapsearchview.rest.SearchResult
import com.velbevex.treyki.rest.ApiClient
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddressPickeView : ConstraintLayout, OnMapReadyCallback, SearchAddressAdapter.OnAddressSelectedListener, SearchView.SearchEventListener, AddressSearcher.AddressSearchListener,  GoogleMap.OnMapClickListener{
    private val rest: ApiInterface= ApiClient().`interface`/*Creating an interface object for calling web services.*/
    private var addressPickListener: OnAddressPickListener?=null
    /**
     * Set only by show; doSearch and getAddressFromPoint read it, so calling them before show
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var sessionId:String
    private var googleMap: GoogleMap?=null
    private var selectedAddress:SearchAddressAdapter.Address?=null
    private lateinit var addressSearcher: AddressSearcher
    /**
     * At most one marker is kept: a tap on the map moves it, and a tapped search result removes it
     * and adds a fresh one.
     */
    private var addressMarker: Marker?=null
    /**
     * Holds the in-flight reverse lookup so that the next map tap can cancel it before starting
     * its own.
     */
    private var addressFromPointCall: Call<GetAddressFromPointResponse>?=null


    constructor(context: Context):super(context){
        init(null)
    }

    constructor(context:Context,attrs: AttributeSet):super(context,attrs){
        init(attrs)
    }

    constructor(context: Context,attrs:AttributeSet,defStyle:Int):super(context,attrs,defStyle){
        init(attrs)
    }

    private fun init(attrs: AttributeSet?){
        View.inflate(context,R.layout.address_pick_view,this)
        // The cast means the host must be an AppCompatActivity whose layout holds the
        // placePickerMap fragment, or inflation fails with a ClassCastException.
        val mapFragment = (context as AppCompatActivity)
                .supportFragmentManager.findFragmentById(R.id.placePickerMap) as SupportMapFragment
        mapFragment.getMapAsync(this)
        findViewById<Button>(R.id.doneSelectionButton).setOnClickListener {
            addressPickListener?.onAddressSelected(selectedAddress)
            hide()
        }

        findViewById<Button>(R.id.cancelSelectionButton).setOnClickListener {
            addressPickListener?.onAddressSelected(null)
            hide()
        }
        addressSearcher= AddressSearcher(this)
        findViewById<SearchView>(R.id.searchView).setSearchEventListener(this)
        findViewById<SearchView>(R.id.searchView).showSearchArea()

        findViewById<SearchView>(R.id.searchView).recyclerView.layoutManager=LinearLayoutManager(context)

    }

    interface OnAddressPickListener {
        fun onAddressSelected(address: SearchAddressAdapter.Address?)
    }



    override fun onMapReady(map: GoogleMap) {
        googleMap=map
        googleMap!!.setOnMapClickListener(this)
        if(visibility==VISIBLE&&googleMap==null){
            hide()
        }
        // Sets the starting camera at zoom 5. This is the first point at which setMapCenter's
        // non-null assertion on googleMap can hold.
        setMapCenter(39.687849, 33.917154,5f)
    }

    /**
     * The panel becomes visible when the slide-in animation starts, not when it ends. A non-null
     * currentAddress goes through onAddressSelected, which reaches googleMap!! in setMapCenter, so
     * this path needs onMapReady to have run already.
     */
    fun show(listener: OnAddressPickListener, sessionId:String,currentAddress:SearchAddressAdapter.Address?=null){
        this.sessionId=sessionId
        addressPickListener=listener
        YoYo.with(Techniques.SlideInUp)
                .duration(300)
                .onStart {
                    visibility=VISIBLE
                }
                .playOn(this)

        if(currentAddress!=null)
            onAddressSelected(currentAddress)
    }

    /**
     * The view is set to GONE only after the 300 ms slide-out ends, so it can still be seen during
     * the animation.
     */
    fun hide(){
        YoYo.with(Techniques.SlideOutDown)
                .duration(300)
                .onEnd {
                    visibility= GONE
                }
                .playOn(this)
    }


    /**
     * Called both by the result adapter, which gets this view as its listener in showResult, and
     * by show. It replaces the marker, centres at the default zoom of 14, and shows the name with
     * the spinner hidden.
     */
    override fun onAddressSelected(addressItem: SearchAddressAdapter.Address) {
        addressMarker?.remove()
        addressMarker=null
        findViewById<SearchView>(R.id.searchView).showSearchButton()
        putMarker(addressItem)
        setMapCenter(addressItem.lat,addressItem.long)
        selectedAddress=addressItem
        findViewById<TextView>(R.id.addressTextView).text=addressItem.name
        findViewById<ProgressBar>(R.id.addressProgressBar).visibility= GONE
        findViewById<ConstraintLayout>(R.id.addressContainer).visibility= VISIBLE
    }

    /**
     * Jumps straight to the position with moveCamera, then animates only the zoom. With the
     * default, a chosen address ends up centred at zoom 14.
     */
    private fun setMapCenter(latitude: Double,longitude: Double,zoom:Float=14f){
        val cameraUpdate=CameraUpdateFactory.newLatLng(LatLng(latitude,longitude))
        val zoomUpdate=CameraUpdateFactory.zoomTo(zoom)
        googleMap!!.moveCamera(cameraUpdate)
        googleMap!!.animateCamera(zoomUpdate)
    }



    private fun putMarker(addressItem: SearchAddressAdapter.Address){
        addressMarker=googleMap?.addMarker(getMarkerOptions(addressItem.lat,addressItem.long))
    }

    private fun getMarkerOptions(lat:Double,lng:Double): MarkerOptions {
        val markerOptions = MarkerOptions()
        markerOptions.position(LatLng(lat,lng))
        return markerOptions
    }

    /**
     * A null result counts as a failure. An empty list shows an error but still goes on to
     * showResult, which clears the list and hides the spinner.
     */
    override fun onSearchSucceed(searchResult: SearchResult?) {
        if(searchResult!=null){
            val addresses = searchResult.addresses
            if (addresses.isEmpty()) {
                findViewById<SearchView>(R.id.searchView).showError("-")
            }
            showResult(addresses)
        } else onSearchFailed()
    }



    override fun onSearchFailed() {
        showResult(ArrayList())
        findViewById<SearchView>(R.id.searchView).showError("")
    }

    /**
     * Builds a new adapter on every call rather than updating the old one. Passing an empty list
     * is how the other methods clear the results.
     */
    private fun showResult(addressList:List<Address>){
        findViewById<SearchView>(R.id.searchView).hideProgressBar()
        val addressAdapter=SearchAddressAdapter(this,addressList)
        findViewById<SearchView>(R.id.searchView).recyclerView.adapter=addressAdapter
    }

    override fun onEditTextFocused() {
        showKeyBoardHideBottomSheet()
    }

    override fun onTextFieldCleaned() {
        showResult(ArrayList())
    }

    /**
     * Clears the old results and shows the spinner before searching. The camera target's longitude
     * is passed before its latitude, and googleMap!! means a search typed before the map is ready
     * throws.
     */
    override fun doSearch(text: String) {
        showResult(ArrayList())
        findViewById<SearchView>(R.id.searchView).showProgressBar()
        addressSearcher.performSearch(text,sessionId,googleMap!!.cameraPosition.target.longitude,googleMap!!.cameraPosition.target.latitude)
    }



    /**
     * opens keyboard
     */
    private fun showKeyBoardHideBottomSheet(){
        showKeyboard()
    }

    /**
     * opens devices keyboard
     */
    private fun showKeyboard(){
        // Only asks for the keyboard when the activity already has a focused view. SHOW_FORCED
        // opens the keyboard regardless of how the focus was gained.
        if ((context as Activity).currentFocus != null){
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0)
        }
    }

    /**
     * The marker moves right away, before the lookup answers, so the pin follows the tap even
     * while the address text is still loading.
     */
    override fun onMapClick(point: LatLng?) {
        if(point!=null){
            if(addressMarker==null){
                addressMarker=googleMap?.addMarker(getMarkerOptions(point.latitude,point.longitude))
            }else{
                addressMarker!!.position=point
            }
            getAddressFromPoint(point)
        }
    }

    private fun getAddressFromPoint(point:LatLng){
        // Cancelling the earlier call is what lets onFailure tell a superseded request from a real
        // error, through call.isCanceled.
        addressFromPointCall?.cancel()
        addressFromPointCall=rest.getAddressFromPoint(sessionId,point.latitude,point.longitude)
        // Shows the container with empty text and a spinner while the lookup runs. selectedAddress
        // keeps its earlier value until onResponse succeeds.
        findViewById<TextView>(R.id.addressTextView).text=""
        findViewById<ProgressBar>(R.id.addressProgressBar).visibility= VISIBLE
        findViewById<ConstraintLayout>(R.id.addressContainer).visibility= VISIBLE
        setMapCenter(point.latitude,point.longitude)
        addressFromPointCall!!.enqueue(object :Callback<GetAddressFromPointResponse>{
            override fun onFailure(call: Call<GetAddressFromPointResponse>, t: Throwable) {
                // A call cancelled by a later tap ends here too. It is ignored so that it cannot
                // overwrite the newer request's spinner with "-".
                if(!call.isCanceled){
                    findViewById<TextView>(R.id.addressTextView).text="-"
                    findViewById<ProgressBar>(R.id.addressProgressBar).visibility= GONE
                    findViewById<ConstraintLayout>(R.id.addressContainer).visibility= VISIBLE
                }

            }

            override fun onResponse(call: Call<GetAddressFromPointResponse>, response: Response<GetAddressFromPointResponse>) {
                // Both a non-2xx status and a 2xx body whose result is null go to onFailure with a
                // made-up Throwable that holds the HTTP code. The call was not cancelled, so this
                // shows "-". For example, a 404 shows "-" and leaves selectedAddress as it was.
                if(response.isSuccessful&&response.body()?.result!=null){
                    findViewById<TextView>(R.id.addressTextView).text=response.body()!!.result!!.address
                    findViewById<ProgressBar>(R.id.addressProgressBar).visibility= GONE
                    findViewById<ConstraintLayout>(R.id.addressContainer).visibility= VISIBLE
                    // The stored address takes its coordinates from the tapped point, not from the
                    // response, and only the address text comes from the server.
                    val pickedAddress=Address()
                    pickedAddress.latitude=point.latitude
                    pickedAddress.longitude=point.longitude
                    pickedAddress.address=response.body()!!.result!!.address
                    selectedAddress=pickedAddress
                } else onFailure(call, Throwable("No address for the point: HTTP ${response.code()}"))
            }


        })
    }


}
