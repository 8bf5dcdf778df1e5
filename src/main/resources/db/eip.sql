create table t_iscx_res_main (fid bigint primary key, fcreator bigint default 0);
