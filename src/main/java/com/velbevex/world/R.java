package com.velbevex.world;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int deviceLabelBatteryChargeLevel = 2131820671;
        public static final int deviceLabelBuildingRegion = 2131820672;
        public static final int deviceLabelCity = 2131820673;
        public static final int deviceLabelCountry = 2131820674;
        public static final int deviceLabelCrew = 2131820675;
        public static final int deviceLabelDailyDistance = 2131820676;
        public static final int deviceLabelDate = 2131820677;
        public static final int deviceLabelDistrict = 2131820678;
        public static final int deviceLabelDriverIdentificationUnit = 2131820679;
        public static final int deviceLabelDriverPhoneNumber = 2131820680;
        public static final int deviceLabelFuelLevelLiter = 2131820681;
        public static final int deviceLabelFuelLevelPercentage = 2131820682;
        public static final int deviceLabelGroup = 2131820683;
        public static final int deviceLabelHumidity = 2131820684;
        public static final int deviceLabelHumidityInfoDate = 2131820685;
        public static final int deviceLabelIdlingDuration = 2131820686;
        public static final int deviceLabelIgnitionOnDuration = 2131820687;
        public static final int deviceLabelLatitude = 2131820688;
        public static final int deviceLabelLiquidLevelDate = 2131820689;
        public static final int deviceLabelLiquidLevelPercentage = 2131820690;
        public static final int deviceLabelLoad = 2131820691;
        public static final int deviceLabelLongtitude = 2131820692;
        public static final int deviceLabelOdometer = 2131820693;
        public static final int deviceLabelOwner = 2131820694;
        public static final int deviceLabelPauseDuration = 2131820695;
        public static final int deviceLabelPostalCode = 2131820696;
        public static final int deviceLabelRiverSea = 2131820697;
        public static final int deviceLabelRoad = 2131820698;
        public static final int deviceLabelRoute = 2131820699;
        public static final int deviceLabelRouteViolation = 2131820700;
        public static final int deviceLabelSpeed = 2131820701;
        public static final int deviceLabelTemperature_Sensor1 = 2131820702;
        public static final int deviceLabelTemperature_Sensor2 = 2131820703;
        public static final int deviceLabelTemperature_Sensor3 = 2131820704;
        public static final int deviceLabelTemperature_Sensor4 = 2131820705;
        public static final int deviceLabelTown = 2131820706;
        public static final int deviceLabelVehiclePhoneNumber = 2131820707;
        public static final int deviceLabelVehicleYear = 2131820708;
        public static final int deviceLabelVillage = 2131820709;
        public static final int unitDay = 2131820857;
        public static final int unitHour = 2131820858;
        public static final int unitKilometer = 2131820859;
        public static final int unitKilometerPerHour = 2131820860;
        public static final int unitMinute = 2131820861;
        public static final int unitSecond = 2131820862;

        private string() {
        }
    }
}
