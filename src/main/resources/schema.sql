create database if not exists relay;
use relay;
create table if not exists Heart_Beat(
	code varchar(10) primary key,
	IP varchar(16),
	TIME datetime
);
