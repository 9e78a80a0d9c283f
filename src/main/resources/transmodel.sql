-- The transport-model database: the tables that the DAOs read and write. Every statement can run
-- again without error, so the script can run on each new connection (H2: INIT=RUNSCRIPT FROM
-- 'classpath:transmodel.sql'). The queries name a column ORDER unquoted: connect with
-- NON_KEYWORDS=ORDER.

CREATE SCHEMA IF NOT EXISTS IOC;
CREATE SCHEMA IF NOT EXISTS TRANSMODEL;

CREATE TABLE IF NOT EXISTS IOC.SysProp (ID VARCHAR(64) PRIMARY KEY, "GROUP" VARCHAR(64), NAME VARCHAR(128),
    DESCRIPTION VARCHAR(256), "VALUE" VARCHAR(1024));
CREATE TABLE IF NOT EXISTS IOC.TARGET_TABLE_ITA_VEHICLE_LOCATION (ID BIGINT PRIMARY KEY, OBJECTID BIGINT,
    EXTID VARCHAR(64), STATUS VARCHAR(16));
CREATE TABLE IF NOT EXISTS IOC.ITA_CURRENT_ESTIMATED_TIME (VEHICLEREF BIGINT NOT NULL, DATEDVEHICLEJOURNEYREF BIGINT,
    STOPREF BIGINT NOT NULL, "ORDER" INT, ESTIMATEDARRIVALTIME TIMESTAMP NOT NULL, ESTIMATEDDEPARTURETIME TIMESTAMP,
    CONFIDENCE DOUBLE, RECORDATTIME TIMESTAMP);

CREATE TABLE IF NOT EXISTS TRANSMODEL.Line (Id BIGINT PRIMARY KEY, ExtId VARCHAR(64), Name VARCHAR(128));
CREATE TABLE IF NOT EXISTS TRANSMODEL.Route (Id BIGINT PRIMARY KEY, Name VARCHAR(128), LineRef BIGINT);
CREATE TABLE IF NOT EXISTS TRANSMODEL.JourneyPattern (Id BIGINT PRIMARY KEY, ExtId VARCHAR(64), Name VARCHAR(128),
    RouteRef BIGINT);
CREATE TABLE IF NOT EXISTS TRANSMODEL.DatedVehicleJourney (Id BIGINT PRIMARY KEY, ExtId VARCHAR(64),
    JourneyPatternRef BIGINT);
CREATE TABLE IF NOT EXISTS TRANSMODEL.StopPoint (Id BIGINT PRIMARY KEY, ExtId VARCHAR(64), Name VARCHAR(128));
CREATE TABLE IF NOT EXISTS TRANSMODEL.TargetPassingTime (DatedVehicleJourneyRef BIGINT, StopRef BIGINT, "ORDER" INT,
    AimedArrivalTime TIMESTAMP, AimedDepartureTime TIMESTAMP);
CREATE TABLE IF NOT EXISTS TRANSMODEL.Vehicle (Id BIGINT PRIMARY KEY, ExtId VARCHAR(64), RegistrationNumber VARCHAR(32));

-- What the stored procedures of stubs/transmodel/Procedures.java write and read.
CREATE TABLE IF NOT EXISTS TRANSMODEL.VehicleDetecting (Vehicle VARCHAR(64), Time TIMESTAMP, Latitude DOUBLE,
    Longitude DOUBLE);
CREATE TABLE IF NOT EXISTS TRANSMODEL.ObservedPassingTime (DatedVehicleJourneyRef VARCHAR(64), Vehicle VARCHAR(64),
    Stop VARCHAR(64), JourneyOffset DOUBLE, Time TIMESTAMP);
CREATE TABLE IF NOT EXISTS TRANSMODEL.VPCachedVehicleLocation (DatedVehicleJourneyRef VARCHAR(64),
    Vehicle VARCHAR(64) PRIMARY KEY, Stop VARCHAR(64), JourneyOffset DOUBLE, Time TIMESTAMP);
CREATE TABLE IF NOT EXISTS TRANSMODEL.VehicleSpeed (Vehicle VARCHAR(64), Time TIMESTAMP, Speed DOUBLE);
CREATE TABLE IF NOT EXISTS TRANSMODEL.MonitoredVehicleJourney (Id BIGINT PRIMARY KEY, DatedVehicleJourneyRef BIGINT,
    DataFrameRef VARCHAR(64), VehicleRef BIGINT);
CREATE TABLE IF NOT EXISTS TRANSMODEL.EstimatedPassingTime (MonitoredVehicleJourneyRef BIGINT PRIMARY KEY,
    JourneyOffset DOUBLE, Time TIMESTAMP, ForecastTime TIMESTAMP);
CREATE TABLE IF NOT EXISTS TRANSMODEL.EstimatedPassingTimeDetail (MonitoredVehicleJourneyRef BIGINT, Stop VARCHAR(64),
    ExpectedArrivalTime TIMESTAMP, ExpectedDepartureTime TIMESTAMP, PRIMARY KEY (MonitoredVehicleJourneyRef, Stop));
CREATE TABLE IF NOT EXISTS TRANSMODEL.VPCachedEstimatedPassingTime (DatedVehicleJourneyRef BIGINT, VehicleRef BIGINT,
    JourneyOffset DOUBLE, Time TIMESTAMP, ForecastTime TIMESTAMP, PRIMARY KEY (DatedVehicleJourneyRef, VehicleRef));
CREATE TABLE IF NOT EXISTS TRANSMODEL.VPCachedEstimatedPassingTimeDetail (DatedVehicleJourneyRef BIGINT,
    VehicleRef BIGINT, Stop VARCHAR(64), ExpectedArrivalTime TIMESTAMP, ExpectedDepartureTime TIMESTAMP,
    PRIMARY KEY (DatedVehicleJourneyRef, VehicleRef, Stop));

CREATE ALIAS IF NOT EXISTS TRANSMODEL.PutVehicleDetecting FOR 'transmodel.Procedures.putVehicleDetecting';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.PutObservedPassingTime FOR 'transmodel.Procedures.putObservedPassingTime';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.PutVPCachedVehicleLocation FOR 'transmodel.Procedures.putVPCachedVehicleLocation';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.PutVehicleSpeed FOR 'transmodel.Procedures.putVehicleSpeed';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.GetMonitoredVehicleJourney FOR 'transmodel.Procedures.getMonitoredVehicleJourney';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.PutEstimatedPassingTime FOR 'transmodel.Procedures.putEstimatedPassingTime';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.PutEstimatedPassingTimeDetail FOR 'transmodel.Procedures.putEstimatedPassingTimeDetail';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.InitVPCachedEstimatedPassingTime FOR 'transmodel.Procedures.initVPCachedEstimatedPassingTime';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.PutVPCachedEstimatedPassingTime FOR 'transmodel.Procedures.putVPCachedEstimatedPassingTime';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.PutVPCachedEstimatedPassingTimeDetail FOR 'transmodel.Procedures.putVPCachedEstimatedPassingTimeDetail';

CREATE TABLE IF NOT EXISTS TRANSMODEL.StopPointInJourneyPattern (JourneyPatternRef BIGINT, StopRef BIGINT, StopOrder INT);
CREATE TABLE IF NOT EXISTS TRANSMODEL.DatedVehicleJourneyShape (DatedVehicleJourneyRef VARCHAR(64) PRIMARY KEY,
    ShapeRef BIGINT);
CREATE TABLE IF NOT EXISTS TRANSMODEL.JourneyShape (Id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    DatedVehicleJourneyRef VARCHAR(64), ShapeDate DATE, MileAge DOUBLE, JourneyPatternRef BIGINT);
CREATE TABLE IF NOT EXISTS TRANSMODEL.JourneyShapeDetail (JourneyShapeRef BIGINT, FromStop VARCHAR(64),
    ToStop VARCHAR(64), Length DOUBLE);
CREATE TABLE IF NOT EXISTS TRANSMODEL.Milestone (JourneyPatternRef BIGINT, Stop VARCHAR(64), MilestoneOffset DOUBLE);
CREATE TABLE IF NOT EXISTS TRANSMODEL.StopPointInJourneyShapeInJP (JourneyPatternRef BIGINT, Stop VARCHAR(64),
    StopOrder INT);

CREATE ALIAS IF NOT EXISTS TRANSMODEL.getProductionTimetable FOR 'transmodel.Procedures.getProductionTimetable';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.refreshJourneyPattern FOR 'transmodel.Procedures.refreshJourneyPattern';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.putDatedVehicleJourneyShape FOR 'transmodel.Procedures.putDatedVehicleJourneyShape';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.putJourneyShape FOR 'transmodel.Procedures.putJourneyShape';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.putJourneyShapeDetail FOR 'transmodel.Procedures.putJourneyShapeDetail';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.putMilestone FOR 'transmodel.Procedures.putMilestone';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.putStopPointInJourneyShapeInJP FOR 'transmodel.Procedures.putStopPointInJourneyShapeInJP';
CREATE ALIAS IF NOT EXISTS TRANSMODEL.getRouteLine FOR 'transmodel.Procedures.getRouteLine';
