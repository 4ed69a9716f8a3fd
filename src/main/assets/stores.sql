-- 0
INSERT INTO stores (store_id, name) VALUES (504, 'Northwind Electronics')
INSERT INTO stores (store_id, name) VALUES (1009, 'Maple Lane Apparel')
