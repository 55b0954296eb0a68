<?xml version="1.0" encoding="UTF-8"?>
<!-- Subscriber cabinet (webexecuter, module contract): the plainest page for every action that answers XML.
     Header (contract, sub-contracts, notifications), menu, error text, then the action's data. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
				<title>Личный кабинет: <xsl:value-of select="@title"/></title>
				<link rel="stylesheet" href="custom.css"/>
			</head>
			<body>
				<xsl:call-template name="header"/>
				<xsl:call-template name="menu"/>
				<div class="content">
					<xsl:if test="@status='error' or @status='message'">
						<p class="{@status}"><xsl:value-of select="normalize-space(text())"/></p>
					</xsl:if>
					<xsl:choose>
						<xsl:when test="@action='ShowBalance'"><xsl:call-template name="balance"/></xsl:when>
						<xsl:when test="@action='ChangeTariff'"><xsl:call-template name="tariff"/></xsl:when>
						<xsl:when test="@action='ContractStatus'"><xsl:call-template name="status"/></xsl:when>
						<xsl:when test="@action='DistributeBalance'"><xsl:call-template name="distribute"/></xsl:when>
						<xsl:when test="@action='TariffOption' and @operation!='history'"><xsl:call-template name="option"/></xsl:when>
						<xsl:otherwise>
							<xsl:apply-templates select="*[not(self::menu or self::sub_contracts or self::super_contract or self::sub_contract)]" mode="dump"/>
						</xsl:otherwise>
					</xsl:choose>
				</div>
				<p class="footer">© <xsl:value-of select="@year"/></p>
			</body>
		</html>
	</xsl:template>

	<xsl:template name="header">
		<div class="header">
			<b>Договор <xsl:value-of select="@title"/></b>
			<xsl:if test="@comment!=''"> (<xsl:value-of select="@comment"/>)</xsl:if>
			<xsl:if test="@notificationsCount &gt; 0">
				| <a href="webexecuter?action=NotificationTable">Новых уведомлений: <xsl:value-of select="@notificationsCount"/></a>
			</xsl:if>
			<xsl:if test="super_contract or sub_contracts/item">
				<br/>Договоры:
				<xsl:for-each select="super_contract | sub_contracts/item">
					<xsl:text> </xsl:text>
					<a href="webexecuter?action={/data/@action}&amp;contractId={@id}"><xsl:value-of select="@title"/></a>
				</xsl:for-each>
			</xsl:if>
		</div>
	</xsl:template>

	<xsl:template name="menu">
		<ul class="menu">
			<li><a href="webexecuter">Главная</a></li>
			<xsl:for-each select="menu/item">
				<li><a href="webexecuter?action={@action}&amp;mid={@mid}&amp;module={@module}"><xsl:value-of select="@title"/></a></li>
			</xsl:for-each>
		</ul>
	</xsl:template>

	<!-- ShowBalance: the month's incoming balance, payments, charges, accounts, outgoing balance -->
	<xsl:template name="balance">
		<xsl:variable name="m" select="date/@month"/>
		<xsl:variable name="y" select="date/@year"/>
		<h3>Баланс за <xsl:value-of select="$m"/>.<xsl:value-of select="$y"/></h3>
		<p>
			<a href="webexecuter?action=ShowBalance&amp;month={($m + 10) mod 12 + 1}&amp;year={$y - number($m = 1)}">&lt;&lt; предыдущий месяц</a>
			|
			<a href="webexecuter?action=ShowBalance&amp;month={$m mod 12 + 1}&amp;year={$y + number($m = 12)}">следующий месяц &gt;&gt;</a>
		</p>
		<xsl:for-each select="balance">
			<table border="1" cellpadding="3">
				<tr><td>Входящий остаток</td><td align="right"><xsl:value-of select="@summa1"/></td></tr>
				<tr><td>Приход</td><td align="right"><xsl:value-of select="@summa2"/></td></tr>
				<xsl:for-each select="payments/payment"><tr><td>&#160;&#160;<xsl:value-of select="@title"/></td><td align="right"><xsl:value-of select="@value"/></td></tr></xsl:for-each>
				<tr><td>Наработка</td><td align="right"><xsl:value-of select="@summa3"/></td></tr>
				<xsl:for-each select="accounts/account"><tr><td>&#160;&#160;<xsl:value-of select="@title"/></td><td align="right"><xsl:value-of select="@value"/></td></tr></xsl:for-each>
				<tr><td>Расход</td><td align="right"><xsl:value-of select="@summa4"/></td></tr>
				<xsl:for-each select="charges/charge"><tr><td>&#160;&#160;<xsl:value-of select="@title"/></td><td align="right"><xsl:value-of select="@value"/></td></tr></xsl:for-each>
				<tr><td><b>Исходящий остаток</b></td><td align="right"><b><xsl:value-of select="@summa5"/></b></td></tr>
				<tr><td>Лимит</td><td align="right"><xsl:value-of select="@limit"/></td></tr>
			</table>
		</xsl:for-each>
		<xsl:for-each select="messages/message"><p class="message"><xsl:value-of select="@text"/></p></xsl:for-each>
		<xsl:if test="@has_independent_subs='1'">
			<p><a href="webexecuter?action=DistributeBalance">Распределить средства по субдоговорам</a></p>
		</xsl:if>
	</xsl:template>

	<!-- ChangeTariff: history; the open tariff of a group offers the change (two steps) and a future change offers the cancel -->
	<xsl:template name="tariff">
		<h3>Тарифы</h3>
		<table border="1" cellpadding="3">
			<tr><th>Тариф</th><th>С</th><th>По</th><th>Комментарий</th><th></th></tr>
			<xsl:for-each select="history/row">
				<tr>
					<td><xsl:if test="@active='1'"><b><xsl:value-of select="@tariff"/></b></xsl:if><xsl:if test="@active!='1'"><xsl:value-of select="@tariff"/></xsl:if></td>
					<td><xsl:value-of select="@date1"/></td>
					<td><xsl:value-of select="@date2"/></td>
					<td><xsl:value-of select="@comment"/></td>
					<td>
						<xsl:if test="@canCancel='1'">
							<a href="webexecuter?action=ChangeTariff&amp;command=cancel&amp;contractTariffId={@contractTariffId}">Отменить (вернуть <xsl:value-of select="@previousTariffTitle"/>)</a>
						</xsl:if>
						<xsl:if test="tariff_list/item and /data/@step='0'">
							<form action="webexecuter" method="post">
								<input type="hidden" name="action" value="ChangeTariff"/>
								<input type="hidden" name="command" value="change"/>
								<input type="hidden" name="step" value="0"/>
								<input type="hidden" name="tariff_group" value="{@group}"/>
								<select name="to_tariff"><xsl:for-each select="tariff_list/item"><option value="{@id}"><xsl:value-of select="@title"/></option></xsl:for-each></select>
								<input type="submit" value="Сменить"/>
							</form>
						</xsl:if>
						<xsl:if test="tariff_list/item and /data/@step='1'">
							<form action="webexecuter" method="post">
								<input type="hidden" name="action" value="ChangeTariff"/>
								<input type="hidden" name="command" value="change"/>
								<input type="hidden" name="step" value="1"/>
								<input type="hidden" name="tariff_group" value="{@group}"/>
								<input type="hidden" name="to_tariff" value="{/data/@to_tariff}"/>
								Перейти на «<xsl:value-of select="/data/@to_tariff_title"/>» с
								<select name="from_date"><xsl:for-each select="date_list/item"><option value="{@value}"><xsl:value-of select="@value"/></option></xsl:for-each></select>
								<input type="submit" value="Подтвердить"/>
							</form>
						</xsl:if>
					</td>
				</tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<!-- ContractStatus: current status, history, change form (canchange 1) and cancel of a planned change -->
	<xsl:template name="status">
		<h3>Статус: <xsl:value-of select="@statusstr"/></h3>
		<table border="1" cellpadding="3">
			<tr><th>Период</th><th>Статус</th><th>Комментарий</th></tr>
			<xsl:for-each select="statuses/status">
				<tr><td><xsl:value-of select="@period"/><xsl:if test="@future='1'"> (запланирован)</xsl:if></td><td><xsl:value-of select="@status"/></td><td><xsl:value-of select="@comment"/></td></tr>
			</xsl:for-each>
		</table>
		<xsl:choose>
			<xsl:when test="@canchange='3'">
				<form action="webexecuter" method="post">
					<input type="hidden" name="action" value="ContractStatus"/>
					<input type="hidden" name="command" value="Change"/>
					Новый статус (код): <input type="text" name="status" size="3"/>
					с
					<xsl:choose>
						<xsl:when test="date_list/item">
							<select name="from_date"><xsl:for-each select="date_list/item"><option value="{@value}"><xsl:value-of select="@value"/></option></xsl:for-each></select>
						</xsl:when>
						<xsl:otherwise>
							<input type="text" name="day" size="2" value="{date/@day}"/>.<input type="text" name="month" size="2" value="{date/@month}"/>.<input type="text" name="year" size="4" value="{date/@year}"/>
						</xsl:otherwise>
					</xsl:choose>
					<input type="submit" value="Сменить"/>
				</form>
			</xsl:when>
			<xsl:when test="@canchange='1'"><p>Смена статуса недоступна: нет дат для смены.</p></xsl:when>
			<xsl:when test="@canchange='2'"><p>Смена статуса из текущего статуса недоступна.</p></xsl:when>
			<xsl:otherwise><p>Смена статуса недоступна: запланированный статус нельзя отменить.</p></xsl:otherwise>
		</xsl:choose>
		<xsl:if test="statuses/status[@future='1']">
			<p><a href="webexecuter?action=ContractStatus&amp;command=Cancel">Отменить запланированную смену статуса</a></p>
		</xsl:if>
	</xsl:template>

	<!-- DistributeBalance: free money of the super-contract and one amount per independent sub-contract -->
	<xsl:template name="distribute">
		<h3>Распределение средств</h3>
		<p>Свободные средства: <b><xsl:value-of select="free/@amount"/></b></p>
		<form action="webexecuter" method="post">
			<input type="hidden" name="action" value="DistributeBalance"/>
			<input type="hidden" name="commit" value="1"/>
			<table border="1" cellpadding="3">
				<tr><th>Субдоговор</th><th>Комментарий</th><th>Остаток</th><th>Перенести</th></tr>
				<xsl:for-each select="subs/sub">
					<tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@comment"/></td><td align="right"><xsl:value-of select="@debt"/></td>
						<td><input type="text" name="{@cid}" size="8"/></td></tr>
				</xsl:for-each>
			</table>
			<input type="submit" value="Перенести"/>
		</form>
	</xsl:template>

	<!-- TariffOption (module tariff.option of the kernel): the contract's options with deactivation, the available options with their activation modes -->
	<xsl:template name="option">
		<h3>Подключённые тарифные опции</h3>
		<table border="1" cellpadding="3">
			<tr><th>Опция</th><th>С</th><th>По</th><th>Сумма</th><th></th></tr>
			<xsl:for-each select="result/data/item">
				<tr><td><xsl:value-of select="@optionTitle"/></td>
					<td><xsl:value-of select="translate(substring(@timeFrom, 1, 16), 'T', ' ')"/></td>
					<td><xsl:value-of select="translate(substring(@timeTo, 1, 16), 'T', ' ')"/></td>
					<td><xsl:value-of select="@summa"/></td>
					<td><xsl:if test="not(@deactivatedTime)"><a href="webexecuter?action=TariffOption&amp;operation=deactivate&amp;id={@id}">Отключить</a></xsl:if></td></tr>
			</xsl:for-each>
		</table>
		<h3>Доступные опции</h3>
		<xsl:if test="not(available_options/data/item)"><p>Нет доступных опций.</p></xsl:if>
		<xsl:for-each select="available_options/data/item">
			<form action="webexecuter" method="post">
				<input type="hidden" name="action" value="TariffOption"/>
				<input type="hidden" name="operation" value="activate"/>
				<input type="hidden" name="option_id" value="{@id}"/>
				<b><xsl:value-of select="@title"/></b><xsl:text> </xsl:text><xsl:value-of select="@description"/><br/>
				<select name="mode_id">
					<xsl:for-each select="activateModeList/activateMode">
						<option value="{@id}"><xsl:value-of select="@title"/> (<xsl:value-of select="@chargeSumma"/>)</option>
					</xsl:for-each>
				</select>
				<input type="submit" value="Подключить"/>
			</form>
		</xsl:for-each>
		<p><a href="webexecuter?action=TariffOption&amp;operation=history">История</a></p>
	</xsl:template>

	<!-- any other XML: elements as nested lists with their attributes -->
	<xsl:template match="*" mode="dump">
		<div class="node">
			<b><xsl:value-of select="name()"/></b>
			<xsl:for-each select="@*"><xsl:text> </xsl:text><xsl:value-of select="name()"/>=<xsl:value-of select="."/></xsl:for-each>
			<xsl:if test="normalize-space(text())!=''">: <xsl:value-of select="normalize-space(text())"/></xsl:if>
			<xsl:if test="*"><ul><xsl:for-each select="*"><li><xsl:apply-templates select="." mode="dump"/></li></xsl:for-each></ul></xsl:if>
		</div>
	</xsl:template>
</xsl:stylesheet>
