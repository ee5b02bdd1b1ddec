-- Target database (id 2): MariaDB, database dwh.
CREATE DATABASE dwh;
CREATE TABLE dwh.orders (id int PRIMARY KEY, customer varchar(40), amount decimal(10,2), order_date date);
INSERT INTO dwh.orders VALUES (9, 'Old row', 1.00, '2026-11-30');
