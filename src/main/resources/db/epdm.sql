create table t_epdm_dm_main (fid bigint primary key, fcreatorid bigint default 0);
create table t_epdm_dm_preset (fmainmodel bigint, fdatamodel bigint);
create table t_epm_voucher (fid bigint primary key, orgnumber varchar(50), periodnumber varchar(50),
    vouchernumber varchar(50), rowno integer, accountnumber varchar(50), description varchar(255),
    debitamount decimal(23, 10), creditamount decimal(23, 10));
