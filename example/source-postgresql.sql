-- Source database (id 1): PostgreSQL, database example, schema shop.
CREATE SCHEMA shop;
CREATE TABLE shop.orders (id integer PRIMARY KEY, customer varchar(40), amount numeric(10,2),
                          order_date date, created_by varchar(20));
INSERT INTO shop.orders VALUES
   (1, 'Miller', 19.90, '2026-12-01', 'web'),
   (2, 'O''Brien', 250.00, '2026-12-01', 'shop'),
   (3, 'Schmidt', 7.50, '2026-12-02', 'web'),
   (4, 'Rossi', 99.99, '2026-12-03', 'phone'),
   (5, 'Dubois', 12.00, '2026-12-03', 'web');
