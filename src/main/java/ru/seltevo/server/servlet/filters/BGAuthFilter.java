package ru.seltevo.server.servlet.filters;

/**
 * @deprecated класс перемещён в ru.seltevo.common.server.filters
 */
@Deprecated
public class BGAuthFilter extends ru.seltevo.common.server.filters.BGAuthFilter {}
