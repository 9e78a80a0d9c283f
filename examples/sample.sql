-- Sample data for the example (and the tests): two lines, three journeys, three stops, two
-- vehicles, and the monitored journey of vehicle V1 on DVJ1. Times are UTC.
INSERT INTO TRANSMODEL.Line VALUES (1, 'L1', 'Line 1'), (2, 'L2', 'Line 2');
INSERT INTO TRANSMODEL.Route VALUES (10, 'Line 1 outbound', 1), (20, 'Line 2 outbound', 2);
INSERT INTO TRANSMODEL.JourneyPattern VALUES (100, 'JP1', 'Line 1 via Market', 10), (200, 'JP2', 'Line 2 to Harbour', 20);
INSERT INTO TRANSMODEL.DatedVehicleJourney VALUES (1000, 'DVJ1', 100), (1001, 'DVJ2', 100), (2000, 'DVJ3', 200);
INSERT INTO TRANSMODEL.StopPoint VALUES (1, 'S1', 'Central Station'), (2, 'S2', 'Market Square'), (3, 'S3', 'Harbour');
INSERT INTO TRANSMODEL.TargetPassingTime VALUES
    (1000, 1, 1, '2026-12-17 08:00:00', '2026-12-17 08:01:00'), (1000, 2, 2, '2026-12-17 08:10:00', '2026-12-17 08:11:00'),
    (1001, 1, 1, '2026-12-17 09:00:00', '2026-12-17 09:01:00'), (1001, 2, 2, '2026-12-17 09:10:00', '2026-12-17 09:11:00'),
    (2000, 1, 1, '2026-12-17 08:30:00', '2026-12-17 08:31:00'), (2000, 3, 2, '2026-12-17 08:45:00', '2026-12-17 08:46:00');
INSERT INTO TRANSMODEL.Vehicle VALUES (1, 'V1', 'AB-123'), (2, 'V2', 'CD-456');
INSERT INTO IOC.SysProp VALUES ('1', 'cache', 'cache.refresh', 'Minutes between cache refreshes', '15'),
    ('2', 'forecast', 'forecast.horizon', 'Minutes ahead that forecasts reach', '60');
INSERT INTO IOC.TARGET_TABLE_ITA_VEHICLE_LOCATION VALUES (1, 501, 'V1', 'IN_SERVICE'), (2, 502, 'V2', 'IN_SERVICE');
INSERT INTO IOC.ITA_CURRENT_ESTIMATED_TIME VALUES (1, 1000, 1, 1, '2026-12-17 07:58:00', '2026-12-17 07:59:00', 0.5, '2026-12-17 07:50:00');
INSERT INTO TRANSMODEL.MonitoredVehicleJourney VALUES (1, 1000, 'DF1', 1);
