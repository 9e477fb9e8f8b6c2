-- Tables of the interface database (Apache Derby), the servlet's db (init parameters db.driver/db.url).
-- ZCSecureServlet runs this script (init parameter db.schema) when the database lacks its first table.
-- jkb: the WMS interface table, columns named by <jkb> in stock-server.xml (JkglManager).
--   LX  type: R/P/Y inbound, O outbound, S picking, T transfer, X empty pallet out
--   ZT  status: 0 ready, 1 busy, 2 done, 3 full in, 4 empty out, -1 void (compared as numbers)
--   CKKW/RKKW cells as A01-02-03 (row-column-layer)
CREATE TABLE jkb (
  ZLH INTEGER NOT NULL PRIMARY KEY,
  LX VARCHAR(2) NOT NULL,
  ZT SMALLINT DEFAULT 0 NOT NULL,
  CKKW VARCHAR(20),
  RKKW VARCHAR(20),
  TPH VARCHAR(30),
  BZ VARCHAR(200),
  WCSJ TIMESTAMP,
  SCSJ TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- routeInfo: routes kept by op 100/56 (key routeNo; the other columns are the caller's)
CREATE TABLE routeInfo (
  routeNo VARCHAR(20) NOT NULL PRIMARY KEY,
  routeName VARCHAR(60),
  remark VARCHAR(200)
);
-- two waiting instructions for a try: an inbound to row 01 and an outbound from row 02
INSERT INTO jkb (ZLH, LX, ZT, RKKW, TPH, BZ) VALUES (1, 'R', 0, 'A01-02-01', 'P0001', 'inbound');
INSERT INTO jkb (ZLH, LX, ZT, CKKW, TPH, BZ) VALUES (2, 'O', 0, 'A02-03-02', 'P0002', 'outbound');
INSERT INTO routeInfo (routeNo, routeName, remark) VALUES ('R1', 'C1-D1', 'inbound route');
