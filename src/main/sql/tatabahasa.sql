-- Builds the "tatabahasa" question database that DatabaseHelper copies from the assets.
-- Placeholder rows only: 50 a set for 1B-10B and 1D-10D, 70 for 1BD-7BD, the same again for the
-- z (Chinese) and e (English) lists, and a few for sets 11, 11z, 11e and 12.
PRAGMA user_version = 17;

CREATE TABLE question (id INTEGER PRIMARY KEY, question TEXT, answer TEXT, opta TEXT, optb TEXT,
    optc TEXT, image TEXT, qset TEXT);

WITH RECURSIVE
    n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 70),
    kind(cls, sets, total) AS (VALUES ('B', 10, 50), ('D', 10, 50), ('BD', 7, 70)),
    prefix(p) AS (VALUES (''), ('z'), ('e')),
    qsets(qset, total) AS (
        SELECT p || s.i || cls, total FROM prefix, kind, n AS s WHERE s.i <= sets
        UNION ALL VALUES ('11', 5), ('11z', 5), ('11e', 5), ('12', 5))
INSERT INTO question (question, answer, opta, optb, optc, image, qset)
SELECT 'Soalan ' || q.i || ' set ' || qset || ': pilih jawapan ' || char(65 + q.i % 3),
       'Jawapan ' || char(65 + q.i % 3) || ' (' || qset || '/' || q.i || ')',
       'Jawapan A (' || qset || '/' || q.i || ')',
       'Jawapan B (' || qset || '/' || q.i || ')',
       'Jawapan C (' || qset || '/' || q.i || ')',
       CASE q.i WHEN 2 THEN 'sign_stop' WHEN 3 THEN 'sign_give_way' ELSE '' END,
       qset
FROM qsets, n AS q WHERE q.i <= total ORDER BY qset, q.i;
