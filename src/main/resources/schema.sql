-- Tables and procedure for the JDBC and stored-procedure sources; safe to run on every start.
CREATE TABLE IF NOT EXISTS sales (
    id integer PRIMARY KEY,
    region varchar(20) NOT NULL,
    product text NOT NULL,
    amount numeric(10, 2),
    sold_on date
);

INSERT INTO sales (id, region, product, amount, sold_on) VALUES
    (1, 'North', 'Tea', 120.50, '2024-01-15'),
    (2, 'South', 'Coffee', 80.25, '2024-01-20'),
    (3, 'North', 'Coffee', 42.00, '2024-02-03'),
    (4, 'East', 'Cocoa', 15.75, '2024-02-11'),
    (5, 'South', 'Tea', 99.90, '2024-03-01')
ON CONFLICT (id) DO NOTHING;

-- The rows of one region through an OUT cursor, as stored-procedure sources read them.
CREATE OR REPLACE FUNCTION sales_by_region(p_region varchar, OUT result refcursor)
LANGUAGE plpgsql
AS 'BEGIN OPEN result FOR SELECT id, region, product, amount, sold_on FROM sales WHERE region = p_region ORDER BY id; END';
