package ru.seltevo.server.servlet.filters;

/**
 * @deprecated класс перемещён в ru.seltevo.common.server.filters
 */
@Deprecated
public class MultipartFilter extends ru.seltevo.common.server.filters.MultipartFilter {}
