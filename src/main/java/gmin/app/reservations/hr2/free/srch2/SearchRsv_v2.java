package gmin.app.reservations.hr2.free.srch2;

/** The reservation search screen under the name its callers start (same "md" and "cid" extras). */
public class SearchRsv_v2 extends gmin.app.reservations.hr2.free.SearchReservationActivity {}
