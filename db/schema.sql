-- The two databases that feed.properties names: the configuration database (jdbc.url) and the
-- jobs database (jdbc.jobs.url), with the columns that DB.java reads, and the user it logs in as.
CREATE DATABASE IF NOT EXISTS feeds CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS jobs CHARACTER SET utf8mb4;

USE feeds;

-- country holds the regions between spaces, e.g. ' au uk '.
-- scheme 1 runs between start_date and expiry_date, scheme 2 while viewcount > numviews,
-- scheme 3 while viewcount > numclicks.
CREATE TABLE IF NOT EXISTS sponsor_jobs (
  site VARCHAR(100) NOT NULL,
  country VARCHAR(255) NOT NULL DEFAULT '',
  active TINYINT NOT NULL DEFAULT 1,
  scheme INT NOT NULL,
  start_date DATE,
  expiry_date DATE,
  viewcount INT NOT NULL DEFAULT 0,
  numviews INT NOT NULL DEFAULT 0,
  numclicks INT NOT NULL DEFAULT 0,
  geo_ip_countries VARCHAR(255) NOT NULL DEFAULT '',
  blocked_geo_ip_countries VARCHAR(255) NOT NULL DEFAULT ''
);

-- location is a lowercase regex looked for in a job's city.
CREATE TABLE IF NOT EXISTS states (
  state VARCHAR(100) NOT NULL,
  location VARCHAR(255) NOT NULL,
  region VARCHAR(20) NOT NULL,
  abbrevation VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS categories (
  id INT PRIMARY KEY,
  category VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS olx_categories (
  category_id INT NOT NULL,
  olx_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS backpage_categories (
  category_id INT NOT NULL,
  backpage_id VARCHAR(100) NOT NULL
);

-- Each row is one Solr title query term for its category, e.g. 'java developer'.
CREATE TABLE IF NOT EXISTS job_titles (
  category_id INT NOT NULL,
  keywords VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS backpage_locations (
  location VARCHAR(100) NOT NULL,
  url VARCHAR(255) NOT NULL,
  region VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS cjk_city (
  cjk VARCHAR(100) NOT NULL,
  en VARCHAR(100) NOT NULL,
  region VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS cjk_cities (
  en VARCHAR(100) NOT NULL,
  cjk VARCHAR(100) NOT NULL
);

USE jobs;

CREATE TABLE IF NOT EXISTS jobs (
  jobref VARCHAR(32) PRIMARY KEY,
  summary TEXT
);

CREATE USER IF NOT EXISTS 'feed'@'localhost' IDENTIFIED BY 'feed';
CREATE USER IF NOT EXISTS 'feed'@'127.0.0.1' IDENTIFIED BY 'feed';
GRANT ALL PRIVILEGES ON feeds.* TO 'feed'@'localhost', 'feed'@'127.0.0.1';
GRANT ALL PRIVILEGES ON jobs.* TO 'feed'@'localhost', 'feed'@'127.0.0.1';
