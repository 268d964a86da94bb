package br.com.renrabex.taxifonecliente.valueobject;

public class DistanceAndTime {

    public Double distanceInKm;
    public Integer timeInMinutes;
    // true quando a distância foi estimada em linha reta, sem rota
    public boolean isStraightLine;

    public DistanceAndTime() {
    }

    public DistanceAndTime(Double distanceInKm, Integer timeInMinutes, boolean isStraightLine) {
        this.distanceInKm = distanceInKm;
        this.timeInMinutes = timeInMinutes;
        this.isStraightLine = isStraightLine;
    }
}
