-- Sample configuration and job summaries: enough for every feed to write a job. Loading it again
-- gives the same data.
USE feeds;

DELETE FROM sponsor_jobs;
INSERT INTO sponsor_jobs (site, country, active, scheme, start_date, expiry_date, viewcount, numviews, numclicks, geo_ip_countries) VALUES
  ('feedseekau', ' au ', 1, 1, '2020-01-01', '2099-12-31', 0, 0, 0, ''),
  ('feedjoraau', ' au ', 1, 2, NULL, NULL, 10, 5, 0, ''),
  ('feedgeoau', ' au ', 1, 1, '2020-01-01', '2099-12-31', 0, 0, 0, 'AU'),
  ('feedreeduk', ' uk ', 1, 3, NULL, NULL, 10, 0, 2, ''),
  ('feedjobstreetsg', ' sg ', 1, 1, '2020-01-01', '2099-12-31', 0, 0, 0, ''),
  ('feedjobsdbhk', ' hk mly ', 1, 1, '2020-01-01', '2099-12-31', 0, 0, 0, ''),
  ('feedzhaopincn', ' cn ', 1, 1, '2020-01-01', '2099-12-31', 0, 0, 0, ''),
  ('feedindeedusa', ' usa ', 1, 2, NULL, NULL, 10, 5, 0, ''),
  ('feedmonstergulf1', ' sa ae qa bh kw om jo ', 1, 1, '2020-01-01', '2099-12-31', 0, 0, 0, '');

DELETE FROM states;
INSERT INTO states (state, location, region, abbrevation) VALUES
  ('New South Wales', 'sydney', 'au', 'NSW'),
  ('Victoria', 'melbourne', 'au', 'VIC'),
  ('California', 'san francisco', 'usa', 'CA');

DELETE FROM categories;
INSERT INTO categories (id, category) VALUES
  (1, 'Information Technology'),
  (2, 'Accounting'),
  (3, 'Sales');

DELETE FROM olx_categories;
INSERT INTO olx_categories (category_id, olx_id) VALUES (1, 101), (2, 102), (3, 103);

-- Sales has no Backpage category, so Backpage leaves it out.
DELETE FROM backpage_categories;
INSERT INTO backpage_categories (category_id, backpage_id) VALUES (1, '4567'), (2, '4568');

DELETE FROM job_titles;
INSERT INTO job_titles (category_id, keywords) VALUES
  (1, 'java developer'),
  (1, 'software engineer'),
  (2, 'accountant'),
  (3, 'sales');

DELETE FROM backpage_locations;
INSERT INTO backpage_locations (location, url, region) VALUES
  ('Sydney', 'sydney.backpage.com', 'au'),
  ('Melbourne', 'melbourne.backpage.com', 'au'),
  ('London', 'london.backpage.com', 'uk');

DELETE FROM cjk_city;
INSERT INTO cjk_city (cjk, en, region) VALUES
  ('上海', 'Shanghai', 'cn'),
  ('北京', 'Beijing', 'cn');

DELETE FROM cjk_cities;
INSERT INTO cjk_cities (en, cjk) VALUES ('Shanghai', '上海'), ('Beijing', '北京');

USE jobs;

DELETE FROM jobs;
INSERT INTO jobs (jobref, summary) VALUES
  ('CN00000000000001', 'Title: Java Developer\nBuild trading systems in Shanghai.'),
  ('CN00000000000002', 'Lead the Beijing sales team.'),
  ('CN00000000000003', 'Audit the Shanghai books.'),
  ('SG00000000000001', 'Spring services. Send CVs to hr@lion.example today.'),
  ('HK00000000000001', 'Web platform work. Apply to jobs@harbour.example now.');
