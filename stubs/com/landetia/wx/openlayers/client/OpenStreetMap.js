/*
 * Stand-in for OpenStreetMap.js, the OpenStreetMap add-on for OpenLayers, which can't be had here.
 * It defines OpenLayers.Layer.OSM.Mapnik, the layer gwt-openlayers' OSM.Mapnik creates, as an
 * OpenLayers.Layer.OSM whose tiles are asked of tiles/mapnik/ relative to the page, never of a
 * host on the internet. No tile server is shipped, so those tiles answer 404.
 */
OpenLayers.Layer.OSM.Mapnik = OpenLayers.Class(OpenLayers.Layer.OSM, {

    initialize: function(name, options) {
        var url = "tiles/mapnik/${z}/${x}/${y}.png";
        OpenLayers.Layer.OSM.prototype.initialize.apply(this, [name, url, options]);
    },

    CLASS_NAME: "OpenLayers.Layer.OSM.Mapnik"
});
