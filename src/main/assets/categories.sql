-- 0
INSERT INTO categories (category_id, name, parent_id, child_count) VALUES (39, 'Computers', 0, 2)
INSERT INTO categories (category_id, name, parent_id, child_count) VALUES (159, 'TVs', 100, 0)
