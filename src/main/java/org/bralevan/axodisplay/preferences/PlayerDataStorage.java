package org.bralevan.axodisplay.preferences;

import com.zaxxer.hikari.HikariConfig;

import java.io.File;
import java.sql.SQLException;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/*
 * Builds the backend from config.yml's storage section: storage.type sqlite
 * (the default, players.db in the data folder) or mysql (MySQL or MariaDB at
 * storage.url with storage.user and storage.password).
 */
public final class PlayerDataStorage { private PlayerDataStorage(){}
/**
 * The drivers are added to the plug-in's class loader at run time, where DriverManager does not
 * find them by URL, so the driver class is named: Hikari loads it through the thread context
 * loader or its own, which shares the drivers' loader. busy_timeout is a SQLite connection
 * property, so every pooled connection waits up to 10000 ms for a lock.
 */
public static JdbcPlayerDataBackend open(File dataFolder,ConfigurationSection config)throws SQLException{String type=config==null?"sqlite":config.getString("storage.type","sqlite").trim().toLowerCase(Locale.ROOT);
 if(!type.equals("sqlite")&&!type.equals("mysql"))throw new IllegalArgumentException("config.yml [storage.type]: se esperaba sqlite o mysql, no "+type);boolean mysql=type.equals("mysql");HikariConfig hikari=new HikariConfig();hikari.setPoolName("AxoDisplay-"+type);
 if(mysql){hikari.setDriverClassName("org.mariadb.jdbc.Driver");hikari.setJdbcUrl(config.getString("storage.url","jdbc:mariadb://localhost:3306/axodisplay"));hikari.setUsername(config.getString("storage.user","axodisplay"));hikari.setPassword(config.getString("storage.password",""));}
 else{dataFolder.mkdirs();hikari.setDriverClassName("org.sqlite.JDBC");hikari.setJdbcUrl("jdbc:sqlite:"+new File(dataFolder,"players.db").getAbsolutePath());hikari.addDataSourceProperty("busy_timeout","10000");}
 return new JdbcPlayerDataBackend(hikari,mysql);}}
