/*
 * Describes one ride request as written to and read from the rides node. The constructor fills the
 * requesting user's side and the route, and status starts as Pending. The rider fields riderName,
 * riderPhone, riderPhoto, rideName and riderRating stay null or zero until something else sets
 * them.
 */
package com.valbeno.goti.model;

//A ride as stored under "rides/"; the rider's fields are filled in by the rider's app
public class RideData {

    /**
     * latLngFrom and latLngTo hold coordinates as "lat,lng" text; the ride test reads
     * "23.785,90.4" back from latLngFrom.
     */
    private String uid, userName, userPhone, userPhoto, latLngFrom, latLngTo, pickup, destination;
    private double userRating, riderRating;
    private int fare, discount;
    /**
     * Every new ride starts as Pending, and the tests later move rides to Accepted, OnRide,
     * Reached, Rated or Cancelled.
     */
    private String status = "Pending";
    private String riderName, riderPhone, riderPhoto, rideName;

    public RideData(String uid, String userName, String userPhone, String userPhoto, double userRating,
                    String latLngFrom, String latLngTo, String pickup, String destination, int fare, int discount) {
        this.uid = uid;
        this.userName = userName;
        this.userPhone = userPhone;
        this.userPhoto = userPhoto;
        this.userRating = userRating;
        this.latLngFrom = latLngFrom;
        this.latLngTo = latLngTo;
        this.pickup = pickup;
        this.destination = destination;
        this.fare = fare;
        this.discount = discount;
    }

    public String getPickup() {
        return pickup;
    }

    public String getDestination() {
        return destination;
    }

    public int getFare() {
        return fare;
    }

    public String getStatus() {
        return status;
    }

    public String getRiderName() {
        return riderName;
    }

    public String getRiderPhone() {
        return riderPhone;
    }

    public String getRiderPhoto() {
        return riderPhoto;
    }

    public String getRideName() {
        return rideName;
    }

    public double getRiderRating() {
        return riderRating;
    }
}
