-- Stand-in for the Oracle data warehouse on PostgreSQL, loaded by stubs/warehouse.sh.
-- The database is named wareuser, so that the code's WAREUSER.PACKAGE.FUNCTION runs as
-- database.schema.function; the tables are in schema wareuser, the packages CLIENT_CREDENTIAL_CACHE
-- and SAO_REPORTS are schemas of functions, and the Oracle names that the plain SQL uses
-- (dual, sysdate, user, decode, V$OPEN_CURSOR) are in schema public.

set client_min_messages = warning;
do $$
begin
  if not exists (select from pg_roles where rolname = 'wareuser') then create role wareuser login; end if;
  if not exists (select from pg_roles where rolname = 'wwwuser') then create role wwwuser login; end if;
end $$;
select 'create database wareuser owner wareuser'
 where not exists (select from pg_database where datname = 'wareuser') \gexec
\connect wareuser
set client_min_messages = warning;

drop schema if exists wareuser, client_credential_cache, sao_reports cascade;
create schema wareuser;
create schema client_credential_cache;
create schema sao_reports;
grant usage on schema wareuser, client_credential_cache, sao_reports to public;

-- Oracle's names: dual (with sysdate as of the query), decode(expr, search, result, ..., default)
-- and V$OPEN_CURSOR, the session's open cursors
drop view if exists public.dual, public."v$open_cursor";
create view public.dual as select 'X'::varchar(1) as dummy, localtimestamp(0) as sysdate;
create view public."v$open_cursor" as select statement::varchar as sql_text from pg_cursors;
create or replace function public.decode(expr anyelement, variadic pairs anyarray) returns anyelement
language plpgsql immutable as $$
declare
  i integer := 1;
  n integer := coalesce(array_length(pairs, 1), 0);
begin
  while i < n loop
    if expr is not distinct from pairs[i] then return pairs[i + 1]; end if;
    i := i + 2;
  end loop;
  if n % 2 = 1 then return pairs[n]; end if;
  return null;
end $$;
grant select on public.dual, public."v$open_cursor" to public;

create table wareuser.base_table (
  table_name varchar(30) primary key,
  last_load_date date);
create table wareuser.gl_account_report (
  gl_account_key integer primary key,
  report_type varchar(60),
  level1_category varchar(60));
create table wareuser.time_month (
  time_month_key integer primary key,
  calendar_year varchar(4),
  calendar_month_name varchar(9));
create table wareuser.cost_collectors_accessible_web (
  cost_collector_key integer primary key,
  cost_collector_id varchar(12) unique,
  cost_collector_name varchar(60));
-- which cost collectors each (authenticated) user may see
create table wareuser.cost_collector_user (
  user_name varchar(30),
  cost_collector_key integer references wareuser.cost_collectors_accessible_web,
  primary key (user_name, cost_collector_key));
create table wareuser.balances_by_fiscal_period_web (
  gl_account_key integer references wareuser.gl_account_report,
  time_month_key integer references wareuser.time_month,
  cost_collector_key integer references wareuser.cost_collectors_accessible_web,
  cumulative_amount numeric(15,2),
  month_end_commitment_amount numeric(15,2));
grant select on all tables in schema wareuser to public;

-- CLIENT_CREDENTIAL_CACHE: the authenticated user, kept for the database session
create procedure client_credential_cache.set_authenticated_user(p_user varchar)
language sql as $$
  select set_config('client_credential_cache.authenticated_user', p_user, false)
$$;
create function client_credential_cache.get_authenticated_user() returns varchar
language sql stable as $$
  select nullif(current_setting('client_credential_cache.authenticated_user', true), '')
$$;

-- SAO_REPORTS
create function sao_reports.get_cost_collector_list(p_user varchar) returns refcursor
language plpgsql as $$
declare
  c refcursor;
begin
  open c for
    select cc.cost_collector_id, cc.cost_collector_name
      from wareuser.cost_collectors_accessible_web cc
      join wareuser.cost_collector_user u on u.cost_collector_key = cc.cost_collector_key
     where u.user_name = upper(p_user)
     order by cc.cost_collector_id;
  return c;
end $$;

create function sao_reports.cumulative_balance_report_func(p_year varchar, p_month varchar, p_cost_collector_id varchar)
returns refcursor language plpgsql as $$
declare
  c refcursor;
begin
  open c for
    select al4.cost_collector_name "ccName",
           decode(al1.level1_category, 'Principal', 'Cumulative Principal',
                  'Net Expenses', 'Cumulative Expendable Balance', al1.level1_category) "l1Category",
           sum(al2.cumulative_amount * -1) "Unexpended",
           sum(al2.month_end_commitment_amount * -1) "Commitments",
           sum((al2.cumulative_amount * -1) - (al2.month_end_commitment_amount * -1)) "Uncommitted"
      from wareuser.gl_account_report al1, wareuser.balances_by_fiscal_period_web al2,
           wareuser.time_month al3, wareuser.cost_collectors_accessible_web al4
     where al3.calendar_year = p_year
       and al3.calendar_month_name = p_month
       and al4.cost_collector_id = p_cost_collector_id
       and al1.gl_account_key = al2.gl_account_key
       and al3.time_month_key = al2.time_month_key
       and al4.cost_collector_key = al2.cost_collector_key
       and al1.report_type = 'Finboard/GSC Cost Element Group'
     group by al4.cost_collector_id, al4.cost_collector_name, al3.calendar_year, al3.calendar_month_name,
              al1.level1_category;
  return c;
end $$;

create procedure sao_reports.cumulative_balance_report_proc(p_year varchar, p_month varchar,
  p_cost_collector_id varchar, out p_cursor refcursor)
language plpgsql as $$
begin
  p_cursor := sao_reports.cumulative_balance_report_func(p_year, p_month, p_cost_collector_id);
end $$;

-- Sample rows
insert into wareuser.base_table values
  ('WH_BALANCES_BY_FISCAL_PERIOD', date '2003-06-30'),
  ('WH_COST_COLLECTOR', date '2003-07-01');
insert into wareuser.gl_account_report values
  (1, 'Finboard/GSC Cost Element Group', 'Principal'),
  (2, 'Finboard/GSC Cost Element Group', 'Net Expenses'),
  (3, 'Finboard/GSC Cost Element Group', 'Revenue'),
  (4, 'Other Report', 'Principal');
insert into wareuser.time_month values
  (200301, '2003', 'January'), (200302, '2003', 'February'), (200303, '2003', 'March'),
  (200212, '2002', 'December');
insert into wareuser.cost_collectors_accessible_web values
  (1, '6890773', 'Endowment Fund A'), (2, '1735800', 'Lab Operations'),
  (3, '1735801', 'Seminar Series'), (4, '2720000', 'Visiting Committee');
insert into wareuser.cost_collector_user values
  ('JDOE', 1), ('JDOE', 2), ('JDOE', 4), ('TESTUSER', 1), ('TESTUSER', 3);
insert into wareuser.balances_by_fiscal_period_web values
  (1, 200301, 1, -50000.00, 0.00), (2, 200301, 1, -1200.50, -300.00), (3, 200301, 1, 400.00, 0.00),
  (2, 200301, 1, -99.50, -10.00), (4, 200301, 1, -7.00, -7.00),
  (1, 200302, 1, -50000.00, 0.00), (2, 200302, 1, -900.00, -150.00),
  (2, 200301, 2, -2500.00, -500.00), (2, 200212, 2, -2100.00, -400.00),
  (2, 200303, 3, -75.25, -25.00);
