package cz.dorvezo.util;

import cz.dorvezo.softphone.R;

/**
 * Mappings for alpha-3 country codes to flag images.
 * 
 */
public final class Code2flag {

	/**
	 * Find the resId for a country with the given code.
	 * <p>
	 * The code needs to be UPPERCASE, in alpha-3 form. Anything else (numeric id, alpha-2, lowercase)
	 * is not recognized. 
	 * 
	 * @param countryCodeAlpha3AllCaps uppercase alpha-3 country code
	 * @return resId for the flag, or 0 if the code is not supported
	 */
	public static int getFlagResource(String countryCodeAlpha3AllCaps) {
		// @formatter:off
		if(countryCodeAlpha3AllCaps.equals("AFG")) return R.drawable.flag_afg;
		else if("AHO".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_aho;
		else if("AIA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_aia;
		else if("ALB".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_alb;
		else if("ALG".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_alg;
		else if("AND".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_and;
		else if("ANG".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ang;
		else if("ANT".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ant;
		else if("ARG".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_arg;
		else if("ARM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_arm;
		else if("ARU".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_aru;
		else if("ASA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_asa;
		else if("ATA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ata;
		else if("ATF".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_atf;
		else if("AUS".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_aus;
		else if("AUT".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_aut;
		else if("AZE".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_aze;
		else if("BAH".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bah;
		else if("BAN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ban;
		else if("BAR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bar;
		else if("BDI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bdi;
		else if("BEL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bel;
		else if("BEN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ben;
		else if("BER".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ber;
		else if("BHU".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bhu;
		else if("BIH".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bih;
		else if("BIZ".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_biz;
		else if("BLR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_blr;
		else if("BOL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bol;
		else if("BOT".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bot;
		else if("BRA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bra;
		else if("BRN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_brn;
		else if("BRU".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bru;
		else if("BUL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bul;
		else if("BUR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_bur;
		else if("CAF".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_caf;
		else if("CAM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cam;
		else if("CAN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_can;
		else if("CAY".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cay;
		else if("CCK".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cck;
		else if("CGO".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cgo;
		else if("CHA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cha;
		else if("CHI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_chi;
		else if("CHN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_chn;
		else if("CIV".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_civ;
		else if("CMR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cmr;
		else if("COD".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cod;
		else if("COK".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cok;
		else if("COL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_col;
		else if("COM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_com;
		else if("CPV".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cpv;
		else if("CRC".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_crc;
		else if("CRO".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cro;
		else if("CUB".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cub;
		else if("CXR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cxr;
		else if("CYP".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cyp;
		else if("CZE".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_cze;
		else if("DEN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_den;
		else if("DJI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_dji;
		else if("DMA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_dma;
		else if("DOM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_dom;
		else if("ECU".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ecu;
		else if("EGY".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_egy;
		else if("ERI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_eri;
		else if("ESA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_esa;
		else if("ESH".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_esh;
		else if("ESP".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_esp;
		else if("EST".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_est;
		else if("ETH".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_eth;
		else if("FIJ".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_fij;
		else if("FIN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_fin;
		else if("FLK".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_flk;
		else if("FRA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_fra;
		else if("FRO".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_fro;
		else if("FSM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_fsm;
		else if("GAB".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_gab;
		else if("GAM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_gam;
		else if("GBR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_gbr;
		else if("GBS".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_gbs;
		else if("GEO".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_geo;
		else if("GEQ".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_geq;
		else if("GER".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ger;
		else if("GHA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_gha;
		else if("GLP".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_glp;
		else if("GRE".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_gre;
		else if("GRL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_grl;
		else if("GRN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_grn;
		else if("GUA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_gua;
		else if("GUF".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_guf;
		else if("GUI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_gui;
		else if("GUM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_gum;
		else if("GUY".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_guy;
		else if("HAI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_hai;
		else if("HKG".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_hkg;
		else if("HON".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_hon;
		else if("HUN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_hun;
		else if("IBV".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ibv;
		else if("INA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ina;
		else if("IND".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ind;
		else if("IOT".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_iot;
		else if("IRI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_iri;
		else if("IRL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_irl;
		else if("IRQ".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_irq;
		else if("ISL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_isl;
		else if("ISR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_isr;
		else if("ISV".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_isv;
		else if("ITA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ita;
		else if("JAM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_jam;
		else if("JOR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_jor;
		else if("JPN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_jpn;
		else if("KAZ".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_kaz;
		else if("KEN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ken;
		else if("KGZ".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_kgz;
		else if("KIR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_kir;
		else if("KOR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_kor;
		else if("KSA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ksa;
		else if("KUW".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_kuw;
		else if("LAO".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_lao;
		else if("LAT".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_lat;
		else if("LBA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_lba;
		else if("LBR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_lbr;
		else if("LCA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_lca;
		else if("LES".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_les;
		else if("LIB".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_lib;
		else if("LIE".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_lie;
		else if("LTU".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ltu;
		else if("LUX".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_lux;
		else if("MAC".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mac;
		else if("MAD".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mad;
		else if("MAR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mar;
		else if("MAS".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mas;
		else if("MAW".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_maw;
		else if("MDA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mda;
		else if("MDV".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mdv;
		else if("MEX".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mex;
		else if("MGL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mgl;
		else if("MHL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mhl;
		else if("MKD".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mkd;
		else if("MLI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mli;
		else if("MLT".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mlt;
		else if("MNE".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mne;
		else if("MON".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mon;
		else if("MOZ".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_moz;
		else if("MRI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mri;
		else if("MTN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mtn;
		else if("MTQ".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mtq;
		else if("MYA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_mya;
		else if("MYT".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_myt;
		else if("NAM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_nam;
		else if("NCA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_nca;
		else if("NCL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ncl;
		else if("NED".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ned;
		else if("NEP".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_nep;
		else if("NFK".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_nfk;
		else if("NGR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ngr;
		else if("NIG".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_nig;
		else if("NIU".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_niu;
		else if("NOR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_nor;
		else if("NRU".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_nru;
		else if("NZL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_nzl;
		else if("OMA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_oma;
		else if("PAK".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_pak;
		else if("PAN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_pan;
		else if("PAR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_par;
		else if("PCN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_pcn;
		else if("PER".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_per;
		else if("PHI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_phi;
		else if("PLE".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ple;
		else if("PLW".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_plw;
		else if("PNG".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_png;
		else if("POL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_pol;
		else if("POR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_por;
		else if("PRK".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_prk;
		else if("PUR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_pur;
		else if("PYF".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_pyf;
		else if("QAT".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_qat;
		else if("REU".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_reu;
		else if("ROU".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_rou;
		else if("RSA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_rsa;
		else if("RUS".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_rus;
		else if("RWA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_rwa;
		else if("SAM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_sam;
		else if("SEN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_sen;
		else if("SEY".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_sey;
		else if("SIN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_sin;
		else if("SKN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_skn;
		else if("SLE".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_sle;
		else if("SLO".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_slo;
		else if("SMR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_smr;
		else if("SOL".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_sol;
		else if("SOM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_som;
		else if("SPM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_spm;
		else if("SRB".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_srb;
		else if("SRI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_sri;
		else if("STP".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_stp;
		else if("SUD".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_sud;
		else if("SUI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_sui;
		else if("SUR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_sur;
		else if("SVK".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_svk;
		else if("SWE".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_swe;
		else if("SWZ".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_swz;
		else if("SYR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_syr;
		else if("TAN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tan;
		else if("TCA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tca;
		else if("TGA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tga;
		else if("THA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tha;
		else if("TJK".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tjk;
		else if("TKM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tkm;
		else if("TLS".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tls;
		else if("TOG".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tog;
		else if("TPE".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tpe;
		else if("TRI".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tri;
		else if("TUN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tun;
		else if("TUR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tur;
		else if("TUV".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_tuv;
		else if("UAE".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_uae;
		else if("UGA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_uga;
		else if("UKR".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ukr;
		else if("URU".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_uru;
		else if("USA".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_usa;
		else if("UZB".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_uzb;
		else if("VAN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_van;
		else if("VAT".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_vat;
		else if("VEN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_ven;
		else if("VIE".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_vie;
		else if("VIN".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_vin;
		else if("WLF".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_wlf;
		else if("YEM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_yem;
		else if("ZAM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_zam;
		else if("ZIM".equals(countryCodeAlpha3AllCaps)) return R.drawable.flag_zim;
		
		// unknown or non alpha-3 code
		else return 0;
		// @formatter:on
	}

}
